/* Stand-in for libopencv_java3, which the frame-ID decoder needs; WMDecoder's stand-in carries
   what it does itself. Loaded before it, as the SDK loads the real one; holds no code. */
