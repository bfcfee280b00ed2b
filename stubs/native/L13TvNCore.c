/* Stand-in for libL13TvNCore: the light-ID decoder engine, which LightIDCoreModuleInterface's
   stand-in carries itself. Loaded before it, as the SDK loads the real one; holds no code. */
