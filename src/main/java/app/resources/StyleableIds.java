package app.resources;

/**
 * Styleable resource tables: attribute id arrays and the index constants used to read them.
 */
public abstract class StyleableIds {
  /**
   * The attr_ values are small non-negative ints, from 0x00 up to 0x42 (66). Each is read as a
   * position inside one of the styleable_ arrays below, so it has to stay below that array's
   * length. An index at or past the end throws ArrayIndexOutOfBoundsException.
   */
  public static final int attr_1 = 0x04;
  public static final int attr_2 = 0x05;
  public static final int attr_3 = 0x0D;
  /**
   * attr_4 holds the same value as attr_14, attr_21 and several others. They are still separate
   * constants, so editing one leaves the rest as they are. Check each user on its own rather than
   * assuming the names move together.
   */
  public static final int attr_4 = 0x00;
  public static final int attr_5 = 0x02;
  /**
   * 0x36 is 54, so this position exists only in an array of at least 55 entries. Most arrays below
   * are far shorter than that.
   */
  public static final int attr_6 = 0x36;
  public static final int attr_7 = 0x05;
  public static final int attr_8 = 0x06;
  public static final int attr_9 = 0x01;
  public static final int attr_10 = 0x03;
  public static final int attr_11 = 0x37;
  public static final int attr_12 = 0x06;
  public static final int attr_13 = 0x07;
  public static final int attr_14 = 0x00;
  public static final int attr_15 = 0x02;
  public static final int attr_16 = 0x04;
  public static final int attr_17 = 0x38;
  public static final int attr_18 = 0x07;
  public static final int attr_19 = 0x08;
  public static final int attr_20 = 0x01;
  public static final int attr_21 = 0x00;
  public static final int attr_22 = 0x03;
  public static final int attr_23 = 0x05;
  public static final int attr_24 = 0x3b;
  public static final int attr_25 = 0x08;
  public static final int attr_26 = 0x09;
  public static final int attr_27 = 0x01;
  public static final int attr_28 = 0x04;
  public static final int attr_29 = 0x06;
  public static final int attr_30 = 0x3c;
  public static final int attr_31 = 0x00;
  public static final int attr_32 = 0x09;
  public static final int attr_33 = 0x0A;
  public static final int attr_34 = 0x00;
  public static final int attr_35 = 0x02;
  public static final int attr_36 = 0x05;
  public static final int attr_37 = 0x07;
  public static final int attr_38 = 0x3d;
  public static final int attr_39 = 0x01;
  public static final int attr_40 = 0x0A;
  public static final int attr_41 = 0x0B;
  public static final int attr_42 = 0x01;
  public static final int attr_43 = 0x03;
  public static final int attr_44 = 0x06;
  public static final int attr_45 = 0x08;
  public static final int attr_46 = 0x3e;
  public static final int attr_47 = 0x02;
  public static final int attr_48 = 0x0B;
  public static final int attr_49 = 0x0C;
  public static final int attr_50 = 0x04;
  public static final int attr_51 = 0x07;
  public static final int attr_52 = 0x09;
  public static final int attr_53 = 0x3f;
  public static final int attr_54 = 0x03;
  public static final int attr_55 = 0x0C;
  public static final int attr_56 = 0x0D;
  public static final int attr_57 = 0x05;
  public static final int attr_58 = 0x08;
  public static final int attr_59 = 0x0A;
  public static final int attr_60 = 0x40;
  public static final int attr_61 = 0x04;
  public static final int attr_62 = 0x0D;
  public static final int attr_63 = 0x00;
  public static final int attr_64 = 0x0E;
  public static final int attr_65 = 0x00;
  public static final int attr_66 = 0x06;
  public static final int attr_67 = 0x09;
  public static final int attr_68 = 0x0B;
  public static final int attr_69 = 0x41;
  public static final int attr_70 = 0x05;
  public static final int attr_71 = 0x0E;
  public static final int attr_72 = 0x01;
  public static final int attr_73 = 0x0F;
  public static final int attr_74 = 0x01;
  public static final int attr_75 = 0x07;
  public static final int attr_76 = 0x0C;
  /**
   * 0x42 is 66, the largest index in this class. It fits only arrays of 67 or more entries.
   * styleable_130 has exactly 67, so 66 is its last slot and one more would overflow.
   */
  public static final int attr_77 = 0x42;
  public static final int attr_78 = 0x06;
  public static final int attr_79 = 0x0F;
  public static final int attr_80 = 0x10;
  public static final int attr_81 = 0x02;
  public static final int attr_82 = 0x08;
  public static final int attr_83 = 0x0D;
  public static final int attr_84 = 0x07;
  public static final int attr_85 = 0x10;
  public static final int attr_86 = 0x13;
  public static final int attr_87 = 0x09;
  public static final int attr_88 = 0x0E;
  public static final int attr_89 = 0x00;
  public static final int attr_90 = 0x08;
  public static final int attr_91 = 0x11;
  public static final int attr_92 = 0x00;
  public static final int attr_93 = 0x14;
  public static final int attr_94 = 0x00;
  public static final int attr_95 = 0x0A;
  public static final int attr_96 = 0x0F;
  public static final int attr_97 = 0x01;
  public static final int attr_98 = 0x09;
  public static final int attr_99 = 0x12;
  public static final int attr_100 = 0x15;
  public static final int attr_101 = 0x01;
  public static final int attr_102 = 0x0B;
  public static final int attr_103 = 0x00;
  public static final int attr_104 = 0x10;
  public static final int attr_105 = 0x02;
  public static final int attr_106 = 0x0A;
  public static final int attr_107 = 0x13;
  public static final int attr_108 = 0x02;
  public static final int attr_109 = 0x0C;
  public static final int attr_110 = 0x01;
  public static final int attr_111 = 0x11;
  public static final int attr_112 = 0x0B;
  public static final int attr_113 = 0x14;
  public static final int attr_114 = 0x00;
  public static final int attr_115 = 0x0D;
  public static final int attr_116 = 0x02;
  public static final int attr_117 = 0x12;
  public static final int attr_118 = 0x15;
  public static final int attr_119 = 0x01;
  public static final int attr_120 = 0x0E;
  public static final int attr_121 = 0x03;
  public static final int attr_122 = 0x13;
  public static final int attr_123 = 0x16;
  public static final int attr_124 = 0x00;
  public static final int attr_125 = 0x02;
  public static final int attr_126 = 0x00;
  public static final int attr_127 = 0x0F;
  public static final int attr_128 = 0x04;
  public static final int attr_129 = 0x14;
  public static final int attr_130 = 0x17;
  public static final int attr_131 = 0x01;
  public static final int attr_132 = 0x01;
  public static final int attr_133 = 0x10;
  public static final int attr_134 = 0x05;
  public static final int attr_135 = 0x15;
  public static final int attr_136 = 0x00;
  public static final int attr_137 = 0x18;
  public static final int attr_138 = 0x02;
  public static final int attr_139 = 0x01;
  public static final int attr_140 = 0x02;
  public static final int attr_141 = 0x11;
  public static final int attr_142 = 0x06;
  public static final int attr_143 = 0x16;
  public static final int attr_144 = 0x01;
  public static final int attr_145 = 0x19;
  public static final int attr_146 = 0x02;
  public static final int attr_147 = 0x03;
  public static final int attr_148 = 0x12;
  public static final int attr_149 = 0x07;
  public static final int attr_150 = 0x17;
  public static final int attr_151 = 0x1A;
  public static final int attr_152 = 0x03;
  public static final int attr_153 = 0x04;
  public static final int attr_154 = 0x13;
  public static final int attr_155 = 0x08;
  public static final int attr_156 = 0x18;
  public static final int attr_157 = 0x00;
  public static final int attr_158 = 0x1B;
  public static final int attr_159 = 0x04;
  public static final int attr_160 = 0x14;
  public static final int attr_161 = 0x09;
  public static final int attr_162 = 0x19;
  public static final int attr_163 = 0x01;
  public static final int attr_164 = 0x1C;
  public static final int attr_165 = 0x06;
  public static final int attr_166 = 0x15;
  public static final int attr_167 = 0x1A;
  public static final int attr_168 = 0x02;
  public static final int attr_169 = 0x1D;
  public static final int attr_170 = 0x07;
  public static final int attr_171 = 0x16;
  public static final int attr_172 = 0x1B;
  public static final int attr_173 = 0x03;
  public static final int attr_174 = 0x1E;
  public static final int attr_175 = 0x08;
  public static final int attr_176 = 0x17;
  public static final int attr_177 = 0x1C;
  public static final int attr_178 = 0x04;
  public static final int attr_179 = 0x1F;
  public static final int attr_180 = 0x09;
  public static final int attr_181 = 0x18;
  public static final int attr_182 = 0x1D;
  public static final int attr_183 = 0x05;
  public static final int attr_184 = 0x20;
  public static final int attr_185 = 0x19;
  public static final int attr_186 = 0x1E;
  public static final int attr_187 = 0x06;
  public static final int attr_188 = 0x21;
  public static final int attr_189 = 0x00;
  public static final int attr_190 = 0x1A;
  public static final int attr_191 = 0x1F;
  public static final int attr_192 = 0x07;
  public static final int attr_193 = 0x22;
  public static final int attr_194 = 0x01;
  public static final int attr_195 = 0x1B;
  public static final int attr_196 = 0x20;
  public static final int attr_197 = 0x08;
  public static final int attr_198 = 0x23;
  public static final int attr_199 = 0x02;
  public static final int attr_200 = 0x1E;
  public static final int attr_201 = 0x21;
  public static final int attr_202 = 0x09;
  public static final int attr_203 = 0x24;
  public static final int attr_204 = 0x03;
  public static final int attr_205 = 0x1F;
  public static final int attr_206 = 0x22;
  public static final int attr_207 = 0x0A;
  public static final int attr_208 = 0x25;
  public static final int attr_209 = 0x04;
  public static final int attr_210 = 0x00;
  public static final int attr_211 = 0x20;
  public static final int attr_212 = 0x23;
  public static final int attr_213 = 0x0B;
  public static final int attr_214 = 0x27;
  public static final int attr_215 = 0x05;
  public static final int attr_216 = 0x01;
  public static final int attr_217 = 0x21;
  public static final int attr_218 = 0x00;
  public static final int attr_219 = 0x24;
  public static final int attr_220 = 0x0C;
  public static final int attr_221 = 0x28;
  public static final int attr_222 = 0x06;
  public static final int attr_223 = 0x02;
  public static final int attr_224 = 0x22;
  public static final int attr_225 = 0x01;
  public static final int attr_226 = 0x25;
  public static final int attr_227 = 0x0D;
  public static final int attr_228 = 0x29;
  public static final int attr_229 = 0x07;
  public static final int attr_230 = 0x03;
  public static final int attr_231 = 0x02;
  public static final int attr_232 = 0x26;
  public static final int attr_233 = 0x00;
  public static final int attr_234 = 0x0E;
  public static final int attr_235 = 0x08;
  public static final int attr_236 = 0x04;
  public static final int attr_237 = 0x03;
  public static final int attr_238 = 0x27;
  public static final int attr_239 = 0x01;
  public static final int attr_240 = 0x0F;
  public static final int attr_241 = 0x09;
  public static final int attr_242 = 0x04;
  public static final int attr_243 = 0x28;
  public static final int attr_244 = 0x02;
  public static final int attr_245 = 0x10;
  public static final int attr_246 = 0x00;
  public static final int attr_247 = 0x05;
  public static final int attr_248 = 0x29;
  public static final int attr_249 = 0x03;
  public static final int attr_250 = 0x11;
  public static final int attr_251 = 0x00;
  public static final int attr_252 = 0x00;
  public static final int attr_253 = 0x01;
  public static final int attr_254 = 0x06;
  public static final int attr_255 = 0x2A;
  public static final int attr_256 = 0x04;
  public static final int attr_257 = 0x12;
  public static final int attr_258 = 0x01;
  public static final int attr_259 = 0x01;
  public static final int attr_260 = 0x00;
  public static final int attr_261 = 0x02;
  public static final int attr_262 = 0x07;
  public static final int attr_263 = 0x2B;
  public static final int attr_264 = 0x05;
  public static final int attr_265 = 0x13;
  public static final int attr_266 = 0x02;
  public static final int attr_267 = 0x01;
  public static final int attr_268 = 0x03;
  public static final int attr_269 = 0x00;
  public static final int attr_270 = 0x08;
  public static final int attr_271 = 0x2C;
  public static final int attr_272 = 0x06;
  public static final int attr_273 = 0x14;
  public static final int attr_274 = 0x00;
  public static final int attr_275 = 0x03;
  public static final int attr_276 = 0x02;
  public static final int attr_277 = 0x04;
  public static final int attr_278 = 0x09;
  public static final int attr_279 = 0x2D;
  public static final int attr_280 = 0x07;
  public static final int attr_281 = 0x01;
  public static final int attr_282 = 0x04;
  public static final int attr_283 = 0x03;
  public static final int attr_284 = 0x05;
  public static final int attr_285 = 0x0A;
  public static final int attr_286 = 0x2E;
  public static final int attr_287 = 0x02;
  public static final int attr_288 = 0x05;
  public static final int attr_289 = 0x04;
  public static final int attr_290 = 0x06;
  public static final int attr_291 = 0x0C;
  public static final int attr_292 = 0x2F;
  public static final int attr_293 = 0x06;
  public static final int attr_294 = 0x07;
  public static final int attr_295 = 0x0E;
  public static final int attr_296 = 0x30;
  public static final int attr_297 = 0x00;
  public static final int attr_298 = 0x00;
  public static final int attr_299 = 0x07;
  public static final int attr_300 = 0x08;
  public static final int attr_301 = 0x00;
  public static final int attr_302 = 0x31;
  public static final int attr_303 = 0x01;
  public static final int attr_304 = 0x01;
  public static final int attr_305 = 0x08;
  public static final int attr_306 = 0x09;
  public static final int attr_307 = 0x00;
  public static final int attr_308 = 0x32;
  public static final int attr_309 = 0x02;
  public static final int attr_310 = 0x00;
  public static final int attr_311 = 0x02;
  public static final int attr_312 = 0x09;
  public static final int attr_313 = 0x0A;
  public static final int attr_314 = 0x00;
  public static final int attr_315 = 0x33;
  public static final int attr_316 = 0x01;
  public static final int attr_317 = 0x03;
  public static final int attr_318 = 0x0A;
  public static final int attr_319 = 0x0B;
  public static final int attr_320 = 0x00;
  public static final int attr_321 = 0x34;
  public static final int attr_322 = 0x03;
  public static final int attr_323 = 0x04;
  public static final int attr_324 = 0x0C;
  public static final int attr_325 = 0x01;
  public static final int attr_326 = 0x35;
  /**
   * final fixes only the array reference; the elements can still be assigned. Every reader shares
   * one instance per array, so a write through any caller changes what all later readers see.
   */
  public static final int[] styleable_1 = new int[]{0x7f030051, 0x7f030058, 0x7f030059, 0x7f03012c, 0x7f03012d, 0x7f03012e, 0x7f03012f, 0x7f030130, 0x7f030131, 0x7f030159, 0x7f030177, 0x7f030178, 0x7f030199, 0x7f030217, 0x7f03021e, 0x7f030226, 0x7f030227, 0x7f03022b, 0x7f03023f, 0x7f030257, 0x7f0302d4, 0x7f030378, 0x7f0303b6, 0x7f0303c9, 0x7f0303ca, 0x7f03045b, 0x7f03045f, 0x7f0304eb, 0x7f0304f9};
  /**
   * A one-entry array accepts only index 0. 0x010100b3 is also the first entry of styleable_43,
   * styleable_68 and styleable_101, so index 0 reaches it in each of those too.
   */
  public static final int[] styleable_2 = new int[]{0x010100b3};
  /**
   * Single entry, so 0 is the only valid index. This id also appears at index 0 in styleable_27
   * and index 4 in styleable_130.
   */
  public static final int[] styleable_3 = new int[]{0x0101013f};
  /**
   * Empty array: no index is valid here, and even 0 throws. Reading attributes through it yields
   * none.
   */
  public static final int[] styleable_4 = new int[]{};
  public static final int[] styleable_5 = new int[]{0x7f030051, 0x7f030058, 0x7f0300ec, 0x7f030217, 0x7f03045f, 0x7f0304f9};
  public static final int[] styleable_6 = new int[]{0x7f0301b7, 0x7f030245};
  public static final int[] styleable_7 = new int[]{0x010100f2, 0x7f030095, 0x7f030098, 0x7f0302c9, 0x7f0302ca, 0x7f030373, 0x7f030417, 0x7f030427};
  /**
   * Same six ids, in the same order, as styleable_121. Because each comes from its own new int[],
   * they are distinct objects, and editing one does not change the other.
   */
  public static final int[] styleable_8 = new int[]{0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d};
  /**
   * 0x01010199 is at index 1 here but at index 0 in styleable_10 and styleable_122. Reusing an
   * index across these arrays reaches different ids.
   */
  public static final int[] styleable_9 = new int[]{0x010100d0, 0x01010199};
  public static final int[] styleable_10 = new int[]{0x01010199, 0x01010449, 0x0101044a, 0x0101044b};
  /**
   * Here 0x7f030199 is at index 3, after three 0x0101 ids. In styleable_1 the same id is at index
   * 12.
   */
  public static final int[] styleable_11 = new int[]{0x010100d4, 0x0101048f, 0x01010540, 0x7f030199, 0x7f0301b8, 0x7f0302bf, 0x7f0302c0, 0x7f030451};
  public static final int[] styleable_12 = new int[]{0x7f030448, 0x7f030449, 0x7f03044d, 0x7f03044e};
  public static final int[] styleable_13 = new int[]{0x7f0302bb, 0x7f0302bc, 0x7f0302bd};
  /**
   * Empty like styleable_4 and a separate object from it, so no index constant can be used with
   * it.
   */
  public static final int[] styleable_14 = new int[]{};
  public static final int[] styleable_15 = new int[]{0x01010119, 0x7f03043e, 0x7f0304e9, 0x7f0304ea};
  public static final int[] styleable_16 = new int[]{0x01010142, 0x7f0304e4, 0x7f0304e5, 0x7f0304e6};
  public static final int[] styleable_17 = new int[]{0x01010034, 0x0101016d, 0x0101016e, 0x0101016f, 0x01010170, 0x01010392, 0x01010393};
  public static final int[] styleable_18 = new int[]{0x01010034, 0x7f03004a, 0x7f03004b, 0x7f03004c, 0x7f03004d, 0x7f03004e, 0x7f030184, 0x7f030185, 0x7f030186, 0x7f030187, 0x7f030189, 0x7f03018a, 0x7f03018b, 0x7f03018c, 0x7f03019d, 0x7f0301da, 0x7f0301ff, 0x7f030208, 0x7f030273, 0x7f0302c2, 0x7f030493, 0x7f0304ca};
  /**
   * One of the longest arrays here: two 0x0101 ids followed by a long run of 0x7f03 ids. Since the
   * run is ordered, inserting near the front shifts almost every position in it.
   */
  public static final int[] styleable_19 = new int[]{0x01010057, 0x010100ae, 0x7f030003, 0x7f030004, 0x7f030005, 0x7f030006, 0x7f030007, 0x7f030008, 0x7f030009, 0x7f03000a, 0x7f03000b, 0x7f03000c, 0x7f03000d, 0x7f03000e, 0x7f03000f, 0x7f030011, 0x7f030012, 0x7f030013, 0x7f030014, 0x7f030015, 0x7f030016, 0x7f030017, 0x7f030018, 0x7f030019, 0x7f03001a, 0x7f03001b, 0x7f03001c, 0x7f03001d, 0x7f03001e, 0x7f03001f, 0x7f030020, 0x7f030021, 0x7f030022, 0x7f030023, 0x7f030028, 0x7f030031, 0x7f030032, 0x7f030033, 0x7f030034, 0x7f030049, 0x7f030079, 0x7f03008d, 0x7f03008e, 0x7f03008f, 0x7f030090, 0x7f030091, 0x7f03009a, 0x7f03009b, 0x7f0300b6, 0x7f0300c1, 0x7f0300f9, 0x7f0300fa, 0x7f0300fb, 0x7f0300fd, 0x7f0300fe, 0x7f0300ff, 0x7f030100, 0x7f030112, 0x7f030114, 0x7f03011f, 0x7f03013b, 0x7f03016e, 0x7f030173, 0x7f030174, 0x7f03017a, 0x7f03017f, 0x7f030190, 0x7f030191, 0x7f030195, 0x7f030196, 0x7f030198, 0x7f030226, 0x7f030239, 0x7f0302c5, 0x7f0302c6, 0x7f0302c7, 0x7f0302c8, 0x7f0302cb, 0x7f0302cc, 0x7f0302cd, 0x7f0302ce, 0x7f0302cf, 0x7f0302d0, 0x7f0302d1, 0x7f0302d2, 0x7f0302d3, 0x7f030395, 0x7f030396, 0x7f030397, 0x7f0303b5, 0x7f0303b7, 0x7f0303d1, 0x7f0303d3, 0x7f0303d4, 0x7f0303d5, 0x7f0303f6, 0x7f0303fb, 0x7f0303fd, 0x7f0303fe, 0x7f030432, 0x7f030433, 0x7f03046e, 0x7f0304aa, 0x7f0304ac, 0x7f0304ad, 0x7f0304ae, 0x7f0304b0, 0x7f0304b1, 0x7f0304b2, 0x7f0304b3, 0x7f0304be, 0x7f0304bf, 0x7f0304fc, 0x7f0304fd, 0x7f0304ff, 0x7f030500, 0x7f03052b, 0x7f03053a, 0x7f03053b, 0x7f03053c, 0x7f03053d, 0x7f03053e, 0x7f03053f, 0x7f030540, 0x7f030541, 0x7f030542, 0x7f030543};
  public static final int[] styleable_20 = new int[]{0x7f030052, 0x7f03005c, 0x7f03005d, 0x7f03005f, 0x7f030060, 0x7f030061, 0x7f030228, 0x7f030229, 0x7f030318, 0x7f030380, 0x7f030529, 0x7f03052a};
  /**
   * Entries from 0x7f03040f onward also occur in other arrays, but at different positions. Indexes
   * cannot be shared between this array and those.
   */
  public static final int[] styleable_21 = new int[]{0x01010139, 0x7f03021c, 0x7f030240, 0x7f03033b, 0x7f03040f, 0x7f030411, 0x7f030509, 0x7f03050c, 0x7f030511};
  public static final int[] styleable_22 = new int[]{0x7f03005a, 0x7f030199, 0x7f0301ca, 0x7f0301cb, 0x7f0301cc, 0x7f0301cd, 0x7f0301ce, 0x7f0301cf, 0x7f0301d0, 0x7f03021f, 0x7f030335, 0x7f030377, 0x7f03038e, 0x7f030390, 0x7f030391, 0x7f0303df};
  public static final int[] styleable_23 = new int[]{0x01010140, 0x7f030251};
  public static final int[] styleable_24 = new int[]{0x0101011f, 0x01010120, 0x01010440, 0x7f03005a, 0x7f03006b, 0x7f03006c, 0x7f03006d, 0x7f03006e, 0x7f03006f, 0x7f030071, 0x7f030072, 0x7f030073, 0x7f03020f, 0x7f0302e8, 0x7f0302e9, 0x7f0302ea, 0x7f03038e, 0x7f030390, 0x7f030391, 0x7f030394, 0x7f030402, 0x7f03040a};
  public static final int[] styleable_25 = new int[]{0x7f030038};
  public static final int[] styleable_26 = new int[]{0x7f0303d0, 0x7f03040d};
  public static final int[] styleable_27 = new int[]{0x0101013f, 0x01010140, 0x7f03009e, 0x7f03009f, 0x7f0300a0, 0x7f0300a2, 0x7f0300a3, 0x7f0300a4, 0x7f030132, 0x7f030133, 0x7f030135, 0x7f030136, 0x7f030138};
  public static final int[] styleable_28 = new int[]{0x01010108, 0x7f0300b3, 0x7f0300b4, 0x7f0300b5};
  public static final int[] styleable_29 = new int[]{0x01010034, 0x01010095, 0x01010098, 0x010100ab, 0x0101011f, 0x0101014f, 0x010101e5, 0x7f0300b9, 0x7f0300ba, 0x7f0300be, 0x7f0300bf, 0x7f0300c2, 0x7f0300c3, 0x7f0300c4, 0x7f0300c6, 0x7f0300c7, 0x7f0300c8, 0x7f0300c9, 0x7f0300ca, 0x7f0300cb, 0x7f0300cc, 0x7f0300d1, 0x7f0300d2, 0x7f0300d3, 0x7f0300d5, 0x7f0300e5, 0x7f0300e6, 0x7f0300e7, 0x7f0300e8, 0x7f0300e9, 0x7f0300ea, 0x7f0300eb, 0x7f0301a9, 0x7f03021d, 0x7f03022c, 0x7f030231, 0x7f0303e4, 0x7f030402, 0x7f03040a, 0x7f030413, 0x7f0304c0, 0x7f0304cf};
  public static final int[] styleable_30 = new int[]{0x7f0300b8, 0x7f0300cd, 0x7f0300ce, 0x7f0300cf, 0x7f0303ff, 0x7f030428, 0x7f03042a};
  public static final int[] styleable_31 = new int[]{0x7f030241, 0x7f030243, 0x7f030244};
  public static final int[] styleable_32 = new int[]{0x7f0300e1, 0x7f0300e4};
  public static final int[] styleable_33 = new int[]{0x7f0300e2, 0x7f030307, 0x7f030400};
  public static final int[] styleable_34 = new int[]{0x7f0300f0, 0x7f0300f1, 0x7f0300f2, 0x7f030139, 0x7f0301ba, 0x7f0301bb, 0x7f0301bc, 0x7f0301bd, 0x7f0301be, 0x7f0301bf, 0x7f0301c0, 0x7f0301c1, 0x7f0301c9, 0x7f03020a, 0x7f03031c, 0x7f0303ec, 0x7f0303ee, 0x7f030452, 0x7f0304eb, 0x7f0304ed, 0x7f0304ee, 0x7f0304f5, 0x7f0304f8, 0x7f0304fb};
  public static final int[] styleable_35 = new int[]{0x7f03027d, 0x7f03027e};
  public static final int[] styleable_36 = new int[]{0x010101a5, 0x0101031f, 0x01010647, 0x7f030039, 0x7f03026f};
  public static final int[] styleable_37 = new int[]{0x01010107, 0x7f030092, 0x7f03009c, 0x7f03009d};
  /**
   * Shares its first 13 ids with styleable_41. From there styleable_41 inserts 0x010101b5 and
   * 0x010101b6, so the later shared ids move two places. 0x0101031f is at index 13 here and at 15
   * in styleable_41.
   */
  public static final int[] styleable_38 = new int[]{0x010100c4, 0x010100d0, 0x010100dc, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x0101011f, 0x01010120, 0x0101013f, 0x01010140, 0x0101031f, 0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103b5, 0x010103b6, 0x010103fa, 0x01010440, 0x7f03003d, 0x7f03003e, 0x7f030066, 0x7f030067, 0x7f030068, 0x7f0300b1, 0x7f030127, 0x7f030128, 0x7f030183, 0x7f0301ea, 0x7f0301eb, 0x7f0301ec, 0x7f0301ed, 0x7f0301ee, 0x7f0301ef, 0x7f0301f0, 0x7f0301f1, 0x7f0301f2, 0x7f0301f3, 0x7f0301f4, 0x7f0301f5, 0x7f0301f6, 0x7f0301f8, 0x7f0301f9, 0x7f0301fa, 0x7f0301fb, 0x7f0301fc, 0x7f030213, 0x7f03027f, 0x7f030280, 0x7f030281, 0x7f030282, 0x7f030283, 0x7f030284, 0x7f030285, 0x7f030286, 0x7f030287, 0x7f030288, 0x7f030289, 0x7f03028a, 0x7f03028b, 0x7f03028c, 0x7f03028d, 0x7f03028e, 0x7f03028f, 0x7f030290, 0x7f030291, 0x7f030292, 0x7f030293, 0x7f030294, 0x7f030295, 0x7f030296, 0x7f030297, 0x7f030298, 0x7f030299, 0x7f03029a, 0x7f03029b, 0x7f03029c, 0x7f03029d, 0x7f03029e, 0x7f03029f, 0x7f0302a0, 0x7f0302a1, 0x7f0302a2, 0x7f0302a3, 0x7f0302a4, 0x7f0302a5, 0x7f0302a6, 0x7f0302a7, 0x7f0302a8, 0x7f0302a9, 0x7f0302aa, 0x7f0302ab, 0x7f0302ac, 0x7f0302ae, 0x7f0302af, 0x7f0302b0, 0x7f0302b1, 0x7f0302b2, 0x7f0302b3, 0x7f0302b4, 0x7f0302b5, 0x7f0302b6, 0x7f0302b9, 0x7f0302be, 0x7f03036d, 0x7f03036e, 0x7f03039d, 0x7f0303a5, 0x7f0303ae, 0x7f0303cb, 0x7f0303cc, 0x7f0303cd, 0x7f030514, 0x7f030516, 0x7f030518, 0x7f030530};
  /**
   * Close to styleable_38 and styleable_41 in content but not in layout. It has extra 0x0101 ids
   * such as 0x010100d5 through 0x010100d9 near the front, so a shared id lands at a different
   * index here.
   */
  public static final int[] styleable_39 = new int[]{0x010100c4, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9, 0x010100dc, 0x010100f4, 0x010100f5, 0x010100f6, 0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x0101011f, 0x01010120, 0x0101013f, 0x01010140, 0x010103b3, 0x010103b4, 0x010103b5, 0x010103b6, 0x01010440, 0x0101053b, 0x0101053c, 0x7f030066, 0x7f030067, 0x7f030068, 0x7f0300b1, 0x7f0300d9, 0x7f0300da, 0x7f0300db, 0x7f0300dc, 0x7f0300dd, 0x7f030124, 0x7f030127, 0x7f030128, 0x7f0301ea, 0x7f0301eb, 0x7f0301ec, 0x7f0301ed, 0x7f0301ee, 0x7f0301ef, 0x7f0301f0, 0x7f0301f1, 0x7f0301f2, 0x7f0301f3, 0x7f0301f4, 0x7f0301f5, 0x7f0301f6, 0x7f0301f8, 0x7f0301f9, 0x7f0301fa, 0x7f0301fb, 0x7f0301fc, 0x7f030213, 0x7f030277, 0x7f03027f, 0x7f030280, 0x7f030281, 0x7f030282, 0x7f030283, 0x7f030284, 0x7f030285, 0x7f030286, 0x7f030287, 0x7f030288, 0x7f030289, 0x7f03028a, 0x7f03028b, 0x7f03028c, 0x7f03028d, 0x7f03028e, 0x7f03028f, 0x7f030290, 0x7f030291, 0x7f030292, 0x7f030293, 0x7f030294, 0x7f030295, 0x7f030296, 0x7f030297, 0x7f030298, 0x7f030299, 0x7f03029a, 0x7f03029b, 0x7f03029c, 0x7f03029d, 0x7f03029e, 0x7f03029f, 0x7f0302a0, 0x7f0302a1, 0x7f0302a2, 0x7f0302a3, 0x7f0302a4, 0x7f0302a5, 0x7f0302a6, 0x7f0302a7, 0x7f0302a8, 0x7f0302a9, 0x7f0302aa, 0x7f0302ab, 0x7f0302ac, 0x7f0302ae, 0x7f0302af, 0x7f0302b0, 0x7f0302b1, 0x7f0302b2, 0x7f0302b3, 0x7f0302b4, 0x7f0302b5, 0x7f0302b6, 0x7f0302b9, 0x7f0302ba, 0x7f0302be};
  public static final int[] styleable_40 = new int[]{0x7f03012a, 0x7f0303aa};
  /**
   * See styleable_38: the two extra 0x0101 ids at positions 13 and 14 push every later shared
   * entry two places further along.
   */
  public static final int[] styleable_41 = new int[]{0x010100c4, 0x010100d0, 0x010100dc, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x0101011f, 0x01010120, 0x0101013f, 0x01010140, 0x010101b5, 0x010101b6, 0x0101031f, 0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103b5, 0x010103b6, 0x010103fa, 0x01010440, 0x7f03003d, 0x7f03003e, 0x7f030066, 0x7f030067, 0x7f030068, 0x7f0300b1, 0x7f030123, 0x7f030127, 0x7f030128, 0x7f03016c, 0x7f030183, 0x7f0301ea, 0x7f0301eb, 0x7f0301ec, 0x7f0301ed, 0x7f0301ee, 0x7f0301ef, 0x7f0301f0, 0x7f0301f1, 0x7f0301f2, 0x7f0301f3, 0x7f0301f4, 0x7f0301f5, 0x7f0301f6, 0x7f0301f8, 0x7f0301f9, 0x7f0301fa, 0x7f0301fb, 0x7f0301fc, 0x7f030213, 0x7f03027f, 0x7f030280, 0x7f030281, 0x7f030282, 0x7f030283, 0x7f030284, 0x7f030285, 0x7f030286, 0x7f030287, 0x7f030288, 0x7f030289, 0x7f03028a, 0x7f03028b, 0x7f03028c, 0x7f03028d, 0x7f03028e, 0x7f03028f, 0x7f030290, 0x7f030292, 0x7f030293, 0x7f030294, 0x7f030295, 0x7f030296, 0x7f030297, 0x7f030298, 0x7f030299, 0x7f03029a, 0x7f03029b, 0x7f03029c, 0x7f03029d, 0x7f03029e, 0x7f03029f, 0x7f0302a0, 0x7f0302a1, 0x7f0302a2, 0x7f0302a3, 0x7f0302a4, 0x7f0302a5, 0x7f0302a6, 0x7f0302a7, 0x7f0302a9, 0x7f0302aa, 0x7f0302ab, 0x7f0302ac, 0x7f0302ae, 0x7f0302af, 0x7f0302b0, 0x7f0302b1, 0x7f0302b2, 0x7f0302b3, 0x7f0302b4, 0x7f0302b5, 0x7f0302b6, 0x7f0302b9, 0x7f0302be, 0x7f03036d, 0x7f03036e, 0x7f03039d, 0x7f0303a5, 0x7f0303ae, 0x7f0303cd, 0x7f030516, 0x7f030518};
  public static final int[] styleable_42 = new int[]{0x7f03026e, 0x7f030450};
  public static final int[] styleable_43 = new int[]{0x010100b3, 0x7f03027a, 0x7f03027b, 0x7f03027c, 0x7f0302ad, 0x7f0302b7, 0x7f0302b8};
  public static final int[] styleable_44 = new int[]{0x7f030047, 0x7f030153, 0x7f030154, 0x7f030155, 0x7f030156, 0x7f030157, 0x7f030158, 0x7f03015a, 0x7f03015b, 0x7f03015c, 0x7f030337};
  public static final int[] styleable_45 = new int[]{0x7f030045, 0x7f030046, 0x7f030063, 0x7f0300f8, 0x7f030188, 0x7f03020e, 0x7f030431, 0x7f0304d5};
  public static final int[] styleable_46 = new int[]{0x7f030199};
  public static final int[] styleable_47 = new int[]{0x7f0300ef, 0x7f030199, 0x7f0301c2, 0x7f03021d, 0x7f030413, 0x7f030421};
  public static final int[] styleable_48 = new int[]{0x7f030069, 0x7f03006a};
  public static final int[] styleable_49 = new int[]{0x0101000e, 0x7f03005a, 0x7f03005b, 0x7f030078, 0x7f030199, 0x7f0301a9, 0x7f0301d1, 0x7f0301d2, 0x7f03021d, 0x7f03022a, 0x7f03031b, 0x7f0303c7, 0x7f0303e4, 0x7f030402, 0x7f03040a, 0x7f030413, 0x7f030523};
  public static final int[] styleable_50 = new int[]{0x7f030069};
  public static final int[] styleable_51 = new int[]{0x7f030262, 0x7f0302c3};
  public static final int[] styleable_52 = new int[]{0x7f030200, 0x7f030201, 0x7f030202, 0x7f030203, 0x7f030204, 0x7f030205, 0x7f030206};
  public static final int[] styleable_53 = new int[]{0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0301fe, 0x7f030207, 0x7f030208, 0x7f030209, 0x7f03051d};
  public static final int[] styleable_54 = new int[]{0x01010109, 0x01010200, 0x7f03020b};
  public static final int[] styleable_55 = new int[]{0x01010003, 0x010100d0, 0x010100d1};
  public static final int[] styleable_56 = new int[]{0x01010003, 0x010100d1};
  public static final int[] styleable_57 = new int[]{0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
  public static final int[] styleable_58 = new int[]{0x010101a5, 0x01010514};
  public static final int[] styleable_59 = new int[]{0x7f03003b, 0x7f030075, 0x7f03008b, 0x7f03013a, 0x7f030150, 0x7f03023a, 0x7f03023b, 0x7f03023c, 0x7f03023d, 0x7f03038c, 0x7f0303e6, 0x7f0303e7, 0x7f0303e9, 0x7f030532};
  public static final int[] styleable_60 = new int[]{0x7f0302e8, 0x7f0302e9, 0x7f0302ea, 0x7f03038e, 0x7f030390, 0x7f030391, 0x7f030394};
  public static final int[] styleable_61 = new int[]{0x0101031f, 0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103fa, 0x01010440, 0x7f030152, 0x7f03020d, 0x7f03036d, 0x7f03036f, 0x7f030514, 0x7f030516, 0x7f030518};
  /**
   * Matches styleable_64 through index 15 (0x7f030518), and both arrays have 21 entries. After
   * that they differ: this array holds 0x7f030534 at 16, while styleable_64 holds 0x7f030533 at 16
   * and 0x7f030534 at 17.
   */
  public static final int[] styleable_62 = new int[]{0x0101031f, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103fa, 0x01010440, 0x7f030152, 0x7f03020d, 0x7f03036d, 0x7f03036f, 0x7f030516, 0x7f030518, 0x7f030534, 0x7f030535, 0x7f030536, 0x7f030537, 0x7f030538};
  public static final int[] styleable_63 = new int[]{0x7f030152, 0x7f030183, 0x7f03020d, 0x7f03026c, 0x7f03036f, 0x7f03039d, 0x7f03039f, 0x7f0303a0, 0x7f0303a1, 0x7f0303a2, 0x7f03042b, 0x7f030516};
  /**
   * Matches styleable_62 through index 15. It adds 0x7f030533 at 16, so its remaining tail sits
   * one place later than in styleable_62.
   */
  public static final int[] styleable_64 = new int[]{0x0101031f, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103fa, 0x01010440, 0x7f030152, 0x7f03020d, 0x7f03036d, 0x7f03036f, 0x7f030516, 0x7f030518, 0x7f030533, 0x7f030534, 0x7f030535, 0x7f030536, 0x7f030537};
  public static final int[] styleable_65 = new int[]{0x7f03020d, 0x7f03036f, 0x7f030370, 0x7f030371, 0x7f030382, 0x7f030384, 0x7f030385, 0x7f03051a, 0x7f03051b, 0x7f03051c, 0x7f03052d, 0x7f03052e, 0x7f03052f};
  /**
   * Long mostly-0x7f03 array whose ids overlap styleable_38 and styleable_39. It has only nine
   * 0x0101 ids in front, so its positions differ from both.
   */
  public static final int[] styleable_66 = new int[]{0x010100c4, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x010103b5, 0x010103b6, 0x7f030066, 0x7f030067, 0x7f030068, 0x7f0300b1, 0x7f030127, 0x7f030128, 0x7f030213, 0x7f03027f, 0x7f030280, 0x7f030281, 0x7f030282, 0x7f030283, 0x7f030284, 0x7f030285, 0x7f030286, 0x7f030287, 0x7f030288, 0x7f030289, 0x7f03028a, 0x7f03028b, 0x7f03028c, 0x7f03028d, 0x7f03028e, 0x7f03028f, 0x7f030290, 0x7f030291, 0x7f030292, 0x7f030293, 0x7f030294, 0x7f030295, 0x7f030296, 0x7f030297, 0x7f030298, 0x7f030299, 0x7f03029a, 0x7f03029b, 0x7f03029c, 0x7f03029d, 0x7f03029e, 0x7f03029f, 0x7f0302a0, 0x7f0302a2, 0x7f0302a3, 0x7f0302a4, 0x7f0302a5, 0x7f0302a6, 0x7f0302a7, 0x7f0302a8, 0x7f0302a9, 0x7f0302aa, 0x7f0302ab, 0x7f0302ac, 0x7f0302ae, 0x7f0302af, 0x7f0302b0, 0x7f0302b1, 0x7f0302b2, 0x7f0302b3, 0x7f0302b4, 0x7f0302b5, 0x7f0302b6, 0x7f0302b9, 0x7f0302be, 0x7f030319, 0x7f03031e, 0x7f03033a, 0x7f03033e};
  public static final int[] styleable_67 = new int[]{0x010100af, 0x010100c4, 0x01010126, 0x01010127, 0x01010128, 0x7f030178, 0x7f03017d, 0x7f030326, 0x7f030412};
  public static final int[] styleable_68 = new int[]{0x010100b3, 0x010100f4, 0x010100f5, 0x01010181};
  public static final int[] styleable_69 = new int[]{0x7f03023e, 0x7f030242};
  public static final int[] styleable_70 = new int[]{0x010102ac, 0x010102ad};
  public static final int[] styleable_71 = new int[]{0x7f030053, 0x7f030054, 0x7f030055, 0x7f030056};
  public static final int[] styleable_72 = new int[]{0x7f0302eb, 0x7f0302ec, 0x7f0302ed, 0x7f0302ee, 0x7f0302ef, 0x7f0302f0};
  public static final int[] styleable_73 = new int[]{0x01010220, 0x0101048c, 0x7f030423, 0x7f030424, 0x7f030425, 0x7f030426};
  public static final int[] styleable_74 = new int[]{0x010100d4, 0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x010101e5, 0x7f03005a, 0x7f03005b, 0x7f030144, 0x7f030199, 0x7f03022b, 0x7f03022d, 0x7f03022e, 0x7f03022f, 0x7f030232, 0x7f030233, 0x7f0303e4, 0x7f030402, 0x7f03040a, 0x7f030453, 0x7f030454, 0x7f0304fa};
  public static final int[] styleable_75 = new int[]{0x7f0300b7, 0x7f0303ff, 0x7f03042a};
  public static final int[] styleable_76 = new int[]{0x0101020d, 0x7f03015f, 0x7f030160, 0x7f030161, 0x7f030162, 0x7f03037e, 0x7f0303d2, 0x7f030544, 0x7f030545, 0x7f030546};
  public static final int[] styleable_77 = new int[]{0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x7f03024f, 0x7f03025b, 0x7f03025c, 0x7f030263, 0x7f030264, 0x7f030268};
  public static final int[] styleable_78 = new int[]{0x010101e5, 0x7f0300a1, 0x7f0300b9, 0x7f0300bb, 0x7f0300bc, 0x7f0300bd, 0x7f0300be, 0x7f0303e4, 0x7f030402, 0x7f03040a, 0x7f03044a, 0x7f030453, 0x7f030454};
  public static final int[] styleable_79 = new int[]{0x01010107, 0x7f030092, 0x7f030094, 0x7f030096, 0x7f030097, 0x7f03009c, 0x7f0300b0, 0x7f0300c0, 0x7f0301ad, 0x7f0301b3, 0x7f030524};
  public static final int[] styleable_80 = new int[]{0x7f03044b, 0x7f03044c};
  public static final int[] styleable_81 = new int[]{0x7f030179, 0x7f03017b, 0x7f03017c, 0x7f03017e, 0x7f030274};
  public static final int[] styleable_82 = new int[]{0x7f03009c, 0x7f030524};
  public static final int[] styleable_83 = new int[]{0x7f030402, 0x7f03040a};
  public static final int[] styleable_84 = new int[]{0x7f0304d8, 0x7f0304d9, 0x7f0304da, 0x7f03050d, 0x7f03050e, 0x7f03050f};
  /**
   * Differs from styleable_86 only at index 0. Indexes 1 and 2 name the same ids in both arrays.
   */
  public static final int[] styleable_85 = new int[]{0x010104b6, 0x0101057f, 0x7f0302c2};
  /**
   * Same tail as styleable_85. Only index 0 holds a different id (0x01010034 here).
   */
  public static final int[] styleable_86 = new int[]{0x01010034, 0x0101057f, 0x7f0302c2};
  public static final int[] styleable_87 = new int[]{0x7f0300e3, 0x7f03026d};
  public static final int[] styleable_88 = new int[]{0x7f0302d5, 0x7f0302d7, 0x7f030377, 0x7f03045c, 0x7f0304ec};
  public static final int[] styleable_89 = new int[]{0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0};
  /**
   * Thirteen 0x0101 ids come first, so the first 0x7f03 id (0x7f030010) is at index 13.
   */
  public static final int[] styleable_90 = new int[]{0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df, 0x010101e1, 0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5, 0x0101026f, 0x7f030010, 0x7f030024, 0x7f030026, 0x7f03003a, 0x7f03012b, 0x7f030232, 0x7f030233, 0x7f030381, 0x7f030410, 0x7f030502};
  public static final int[] styleable_91 = new int[]{0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 0x0101012f, 0x01010130, 0x01010131, 0x7f0303c6, 0x7f030455};
  public static final int[] styleable_92 = new int[]{0x7f03033f, 0x7f030340, 0x7f030341, 0x7f030342, 0x7f030343, 0x7f030344};
  public static final int[] styleable_93 = new int[]{0x7f03003d, 0x7f03003e, 0x7f030183, 0x7f03036c, 0x7f03036e, 0x7f03039d, 0x7f0303cb, 0x7f0303cc, 0x7f0303cd, 0x7f030516};
  public static final int[] styleable_94 = new int[]{0x7f030383, 0x7f030386};
  public static final int[] styleable_95 = new int[]{0x7f030042, 0x7f030151, 0x7f030277, 0x7f030345, 0x7f03036d, 0x7f030414};
  public static final int[] styleable_96 = new int[]{0x7f030163, 0x7f030278};
  public static final int[] styleable_97 = new int[]{0x7f030490, 0x7f030491, 0x7f030492};
  public static final int[] styleable_98 = new int[]{0x01010155, 0x01010159, 0x010101a5, 0x7f0302e7, 0x7f030402};
  public static final int[] styleable_99 = new int[]{0x7f03005a, 0x7f030199, 0x7f03024d, 0x7f03024e, 0x7f030253, 0x7f030254, 0x7f030258, 0x7f030259, 0x7f03025a, 0x7f030266, 0x7f030267, 0x7f030268, 0x7f030272, 0x7f030334};
  public static final int[] styleable_100 = new int[]{0x7f030216, 0x7f030256, 0x7f030336, 0x7f03038e, 0x7f030394};
  public static final int[] styleable_101 = new int[]{0x010100b3, 0x010100d4, 0x010100dd, 0x0101011f, 0x7f03007b, 0x7f03017b, 0x7f03017c, 0x7f03018e, 0x7f030199, 0x7f030216, 0x7f03024e, 0x7f030250, 0x7f030252, 0x7f030253, 0x7f030254, 0x7f030255, 0x7f03025a, 0x7f03025b, 0x7f03025c, 0x7f03025d, 0x7f03025e, 0x7f03025f, 0x7f030260, 0x7f030261, 0x7f030265, 0x7f030268, 0x7f030269, 0x7f030334, 0x7f030402, 0x7f03040a, 0x7f030456, 0x7f030457, 0x7f030458, 0x7f030459, 0x7f030503};
  public static final int[] styleable_102 = new int[]{0x7f0300e0, 0x7f03048e};
  public static final int[] styleable_103 = new int[]{0x7f030048, 0x7f030180, 0x7f030181, 0x7f030182, 0x7f0302c1, 0x7f030315, 0x7f03031d, 0x7f030372, 0x7f03037c, 0x7f030388, 0x7f0303e5, 0x7f030439, 0x7f03043a, 0x7f03043b, 0x7f03043c, 0x7f03043d, 0x7f030504, 0x7f030505, 0x7f030506};
  public static final int[] styleable_104 = new int[]{0x01010176, 0x010102c9, 0x7f03038b};
  public static final int[] styleable_105 = new int[]{0x7f030447};
  public static final int[] styleable_106 = new int[]{0x010100dc, 0x0101031f, 0x7f0302a1, 0x7f03036d, 0x7f030530};
  public static final int[] styleable_107 = new int[]{0x7f030307};
  public static final int[] styleable_108 = new int[]{0x7f03033c, 0x7f030528};
  public static final int[] styleable_109 = new int[]{0x7f03038d, 0x7f030393};
  public static final int[] styleable_110 = new int[]{0x010100c4, 0x010100eb, 0x010100f1, 0x7f0301d3, 0x7f0301d4, 0x7f0301d5, 0x7f0301d6, 0x7f0301d7, 0x7f030279, 0x7f0303e3, 0x7f030430, 0x7f03043f};
  public static final int[] styleable_111 = new int[]{0x7f030247};
  public static final int[] styleable_112 = new int[]{0x7f030070};
  public static final int[] styleable_113 = new int[]{0x010100da, 0x0101011f, 0x01010220, 0x01010264, 0x7f0300e5, 0x7f030122, 0x7f030165, 0x7f030210, 0x7f030234, 0x7f030276, 0x7f0303ce, 0x7f0303cf, 0x7f0303f4, 0x7f0303f5, 0x7f03045a, 0x7f030463, 0x7f030531};
  public static final int[] styleable_114 = new int[]{0x7f03013f, 0x7f030140, 0x7f030141, 0x7f030142, 0x7f030143, 0x7f030145, 0x7f030146, 0x7f030147, 0x7f030148, 0x7f030149};
  public static final int[] styleable_115 = new int[]{0x7f030132, 0x7f030133, 0x7f030134, 0x7f030135, 0x7f030136, 0x7f030137, 0x7f030138, 0x7f030402, 0x7f03040a, 0x7f030453, 0x7f030454};
  public static final int[] styleable_116 = new int[]{0x0101000e, 0x01010024, 0x01010146, 0x010102de, 0x010102df, 0x7f030214, 0x7f030215, 0x7f030270, 0x7f030271, 0x7f0304d6, 0x7f0304d7, 0x7f0304db, 0x7f0304dc, 0x7f0304dd, 0x7f0304e1, 0x7f0304e2, 0x7f0304e3, 0x7f0304e7, 0x7f030509, 0x7f03050a, 0x7f03050b, 0x7f030510};
  public static final int[] styleable_117 = new int[]{0x7f03042d, 0x7f03042e, 0x7f03042f};
  public static final int[] styleable_118 = new int[]{0x0101011f, 0x7f030025, 0x7f03003f, 0x7f030057, 0x7f03005a, 0x7f03005b, 0x7f030199, 0x7f030316, 0x7f030402, 0x7f03040a};
  public static final int[] styleable_119 = new int[]{0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 0x7f0303b6};
  public static final int[] styleable_120 = new int[]{0x010100d0, 0x7f030129};
  /**
   * Same contents as styleable_8 but a separate array, so it can be edited or read independently.
   * Keep the two in step if both are meant to list the same ids.
   */
  public static final int[] styleable_121 = new int[]{0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d};
  /**
   * Single entry, so only index 0 is valid. It holds the same id that styleable_9 keeps at index
   * 1.
   */
  public static final int[] styleable_122 = new int[]{0x01010199};
  public static final int[] styleable_123 = new int[]{0x7f030166};
  public static final int[] styleable_124 = new int[]{0x01010124, 0x01010125, 0x01010142, 0x7f030416, 0x7f030438, 0x7f03046a, 0x7f03046b, 0x7f03046f, 0x7f0304de, 0x7f0304df, 0x7f0304e0, 0x7f030508, 0x7f030512, 0x7f030513};
  public static final int[] styleable_125 = new int[]{0x7f030524};
  public static final int[] styleable_126 = new int[]{0x01010002, 0x010100f2, 0x0101014f};
  public static final int[] styleable_127 = new int[]{0x7f030472, 0x7f030473, 0x7f030474, 0x7f030475, 0x7f030476, 0x7f030477, 0x7f030478, 0x7f030479, 0x7f03047a, 0x7f03047b, 0x7f03047c, 0x7f03047d, 0x7f03047e, 0x7f03047f, 0x7f030480, 0x7f030481, 0x7f030482, 0x7f030483, 0x7f030484, 0x7f030485, 0x7f030486, 0x7f030487, 0x7f030489, 0x7f03048b, 0x7f03048c, 0x7f03048d};
  public static final int[] styleable_128 = new int[]{0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009a, 0x0101009b, 0x01010161, 0x01010162, 0x01010163, 0x01010164, 0x010103ac, 0x01010585, 0x7f0301ff, 0x7f030208, 0x7f030493, 0x7f0304ca};
  public static final int[] styleable_129 = new int[]{0x7f0304c5};
  /**
   * 67 entries in all: seven 0x0101 ids, then sixty 0x7f03 ids. Index 66 (0x42) reaches the last
   * one, 0x7f030462.
   */
  public static final int[] styleable_130 = new int[]{0x0101000e, 0x0101009a, 0x0101011f, 0x0101013f, 0x01010150, 0x01010157, 0x0101015a, 0x7f030080, 0x7f030081, 0x7f030082, 0x7f030083, 0x7f030084, 0x7f030085, 0x7f030086, 0x7f030087, 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03014a, 0x7f03014b, 0x7f03014c, 0x7f03014d, 0x7f03014e, 0x7f03014f, 0x7f0301a1, 0x7f0301a2, 0x7f0301a3, 0x7f0301a4, 0x7f0301a5, 0x7f0301a6, 0x7f0301ae, 0x7f0301af, 0x7f0301b0, 0x7f0301b1, 0x7f0301b2, 0x7f0301b4, 0x7f0301b5, 0x7f0301b9, 0x7f030218, 0x7f030219, 0x7f03021a, 0x7f03021b, 0x7f030222, 0x7f030223, 0x7f030224, 0x7f030225, 0x7f030398, 0x7f030399, 0x7f03039a, 0x7f03039b, 0x7f03039c, 0x7f0303a7, 0x7f0303a8, 0x7f0303a9, 0x7f0303c3, 0x7f0303c4, 0x7f0303c5, 0x7f030402, 0x7f03040a, 0x7f030442, 0x7f030443, 0x7f030444, 0x7f030445, 0x7f030446, 0x7f030460, 0x7f030461, 0x7f030462};
  public static final int[] styleable_131 = new int[]{0x01010034, 0x7f0301a7, 0x7f0301a8};
  /**
   * 0x7f03012c through 0x7f030131 sit at indexes 5 to 10 here but at 3 to 8 in styleable_1. The
   * two arrays need their own index values.
   */
  public static final int[] styleable_132 = new int[]{0x010100af, 0x01010140, 0x7f030093, 0x7f0300ed, 0x7f0300ee, 0x7f03012c, 0x7f03012d, 0x7f03012e, 0x7f03012f, 0x7f030130, 0x7f030131, 0x7f0302d4, 0x7f0302d6, 0x7f030317, 0x7f030334, 0x7f030375, 0x7f030376, 0x7f0303b6, 0x7f03045b, 0x7f03045d, 0x7f03045e, 0x7f0304eb, 0x7f0304ef, 0x7f0304f0, 0x7f0304f1, 0x7f0304f2, 0x7f0304f3, 0x7f0304f4, 0x7f0304f6, 0x7f0304f7};
  public static final int[] styleable_133 = new int[]{0x01010034, 0x01010098, 0x010100d5, 0x010100f6, 0x0101013f, 0x01010140, 0x0101014f, 0x7f03005a};
  /**
   * Begins at 0x01010320 with no 0x0101031f ahead of it, unlike styleable_61. Each shared id is
   * therefore one index lower here.
   */
  public static final int[] styleable_134 = new int[]{0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103fa, 0x01010440, 0x7f030514};
  public static final int[] styleable_135 = new int[]{0x010100d0, 0x7f03004f, 0x7f030125, 0x7f030126, 0x7f030193, 0x7f030278, 0x7f03036a, 0x7f03039d, 0x7f030440, 0x7f030515, 0x7f030517};
  public static final int[] styleable_136 = new int[]{0x7f030129, 0x7f0303db, 0x7f0303dc, 0x7f0303dd, 0x7f0303de};
  /**
   * 0x01010000 is the smallest id in any array here, so in order it has to stay at index 0.
   */
  public static final int[] styleable_137 = new int[]{0x01010000, 0x010100da, 0x7f03038f, 0x7f030392, 0x7f0304d4};
  public static final int[] styleable_138 = new int[]{0x010100d4, 0x7f03005a, 0x7f03005b};
  public static final int[] styleable_139 = new int[]{0x010100c4};
  /**
   * The last array. Appending a new one here leaves every existing position and index untouched.
   */
  public static final int[] styleable_140 = new int[]{0x010100d0, 0x010100f2, 0x010100f3};

}
