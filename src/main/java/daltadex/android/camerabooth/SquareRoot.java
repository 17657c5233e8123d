/*
 * Computes an integer square root of an int. The size of x picks a branch, and a lookup on the top
 * bits of x gives a first estimate. Newton steps refine that estimate for large inputs, and for x
 * of 256 or more a final check lowers it by one when its square exceeds x. The table is filled
 * once in the static initializer and is only read after that, and negative input returns -1.
 */
package daltadex.android.camerabooth;

/**
 * Integer square root using a lookup table followed by Newton steps.
 */
public class SquareRoot {
	/**
	 * Read only by sqrt; entry 0 is never assigned and keeps Java's default of 0.
	 */
	static final int[] table;

	static {
		table = new int[256];
		table[1] = 16;
		table[2] = 22;
		table[3] = 27;
		table[4] = 32;
		table[5] = 35;
		table[6] = 39;
		table[7] = 42;
		table[8] = 45;
		table[9] = 48;
		table[10] = 50;
		table[11] = 53;
		table[12] = 55;
		table[13] = 57;
		table[14] = 59;
		table[15] = 61;
		table[16] = 64;
		table[17] = 65;
		table[18] = 67;
		table[19] = 69;
		table[20] = 71;
		table[21] = 73;
		table[22] = 75;
		table[23] = 76;
		table[24] = 78;
		table[25] = 80;
		table[26] = 81;
		table[27] = 83;
		table[28] = 84;
		table[29] = 86;
		table[30] = 87;
		table[31] = 89;
		table[32] = 90;
		table[33] = 91;
		table[34] = 93;
		table[35] = 94;
		table[36] = 96;
		table[37] = 97;
		table[38] = 98;
		table[39] = 99;
		table[40] = 101;
		table[41] = 102;
		table[42] = 103;
		table[43] = 104;
		table[44] = 106;
		table[45] = 107;
		table[46] = 108;
		table[47] = 109;
		table[48] = 110;
		table[49] = 112;
		table[50] = 113;
		table[51] = 114;
		table[52] = 115;
		table[53] = 116;
		table[54] = 117;
		table[55] = 118;
		table[56] = 119;
		table[57] = 120;
		table[58] = 121;
		table[59] = 122;
		table[60] = 123;
		table[61] = 124;
		table[62] = 125;
		table[63] = 126;
		table[64] = 128;
		table[65] = 128;
		table[66] = 129;
		table[67] = 130;
		table[68] = 131;
		table[69] = 132;
		table[70] = 133;
		table[71] = 134;
		table[72] = 135;
		table[73] = 136;
		table[74] = 137;
		table[75] = 138;
		table[76] = 139;
		table[77] = 140;
		table[78] = 141;
		table[79] = 142;
		table[80] = 143;
		table[81] = 144;
		table[82] = 144;
		table[83] = 145;
		table[84] = 146;
		table[85] = 147;
		table[86] = 148;
		table[87] = 149;
		table[88] = 150;
		table[89] = 150;
		table[90] = 151;
		table[91] = 152;
		table[92] = 153;
		table[93] = 154;
		table[94] = 155;
		table[95] = 155;
		table[96] = 156;
		table[97] = 157;
		table[98] = 158;
		table[99] = 159;
		table[100] = 160;
		table[101] = 160;
		table[102] = 161;
		table[103] = 162;
		table[104] = 163;
		table[105] = 163;
		table[106] = 164;
		table[107] = 165;
		table[108] = 166;
		table[109] = 167;
		table[110] = 167;
		table[111] = 168;
		table[112] = 169;
		table[113] = 170;
		table[114] = 170;
		table[115] = 171;
		table[116] = 172;
		table[117] = 173;
		table[118] = 173;
		table[119] = 174;
		table[120] = 175;
		table[121] = 176;
		table[122] = 176;
		table[123] = 177;
		table[124] = 178;
		table[125] = 178;
		table[126] = 179;
		table[127] = 180;
		table[128] = 181;
		table[129] = 181;
		table[130] = 182;
		table[131] = 183;
		table[132] = 183;
		table[133] = 184;
		table[134] = 185;
		table[135] = 185;
		table[136] = 186;
		table[137] = 187;
		table[138] = 187;
		table[139] = 188;
		table[140] = 189;
		table[141] = 189;
		table[142] = 190;
		table[143] = 191;
		table[144] = 192;
		table[145] = 192;
		table[146] = 193;
		table[147] = 193;
		table[148] = 194;
		table[149] = 195;
		table[150] = 195;
		table[151] = 196;
		table[152] = 197;
		table[153] = 197;
		table[154] = 198;
		table[155] = 199;
		table[156] = 199;
		table[157] = 200;
		table[158] = 201;
		table[159] = 201;
		table[160] = 202;
		table[161] = 203;
		table[162] = 203;
		table[163] = 204;
		table[164] = 204;
		table[165] = 205;
		table[166] = 206;
		table[167] = 206;
		table[168] = 207;
		table[169] = 208;
		table[170] = 208;
		table[171] = 209;
		table[172] = 209;
		table[173] = 210;
		table[174] = 211;
		table[175] = 211;
		table[176] = 212;
		table[177] = 212;
		table[178] = 213;
		table[179] = 214;
		table[180] = 214;
		table[181] = 215;
		table[182] = 215;
		table[183] = 216;
		table[184] = 217;
		table[185] = 217;
		table[186] = 218;
		table[187] = 218;
		table[188] = 219;
		table[189] = 219;
		table[190] = 220;
		table[191] = 221;
		table[192] = 221;
		table[193] = 222;
		table[194] = 222;
		table[195] = 223;
		table[196] = 224;
		table[197] = 224;
		table[198] = 225;
		table[199] = 225;
		table[200] = 226;
		table[201] = 226;
		table[202] = 227;
		table[203] = 227;
		table[204] = 228;
		table[205] = 229;
		table[206] = 229;
		table[207] = 230;
		table[208] = 230;
		table[209] = 231;
		table[210] = 231;
		table[211] = 232;
		table[212] = 232;
		table[213] = 233;
		table[214] = 234;
		table[215] = 234;
		table[216] = 235;
		table[217] = 235;
		table[218] = 236;
		table[219] = 236;
		table[220] = 237;
		table[221] = 237;
		table[222] = 238;
		table[223] = 238;
		table[224] = 239;
		table[225] = 240;
		table[226] = 240;
		table[227] = 241;
		table[228] = 241;
		table[229] = 242;
		table[230] = 242;
		table[231] = 243;
		table[232] = 243;
		table[233] = 244;
		table[234] = 244;
		table[235] = 245;
		table[236] = 245;
		table[237] = 246;
		table[238] = 246;
		table[239] = 247;
		table[240] = 247;
		table[241] = 248;
		table[242] = 248;
		table[243] = 249;
		table[244] = 249;
		table[245] = 250;
		table[246] = 250;
		table[247] = 251;
		table[248] = 251;
		table[249] = 252;
		table[250] = 252;
		table[251] = 253;
		table[252] = 253;
		table[253] = 254;
		table[254] = 254;
		table[255] = 255;
	}

	/**
	 * The nested comparisons binary-search the powers of four from 256 to 2^30. Each x of 256 or
	 * more is shifted right by an even amount that puts the table index between 64 and 255. The
	 * estimate's shift is always half the input shift minus four: x >> 24 pairs with << 8, x >> 10
	 * with << 1, and x >> 6 with >> 1.
	 */
	static int sqrt(int x) {
		int xn;
		if (x >= 65536) {
			if (x >= 16777216) {
				if (x >= 268435456) {
					if (x >= 1073741824) {
						// Here x >> 24 falls between 64 and 127, because an int cannot reach 2^31.
						xn = table[x >> 24] << 8;
					} else {
						xn = table[x >> 22] << 7;
					}
				} else {
					if (x >= 67108864) {
						xn = table[x >> 20] << 6;
					} else {
						xn = table[x >> 18] << 5;
					}
				}
				// Each Newton step averages xn and x / xn, and the +1 rounds the halving up. This
				// range gets two steps, the 2^16 to 2^24 range gets one, and inputs below 2^16 get
				// none.
				xn = (xn + 1 + (x / xn)) >> 1;
				xn = (xn + 1 + (x / xn)) >> 1;
				// This only ever steps down by one, so the estimate must not exceed the root by
				// more than one. The square is taken in long, as 46341 squared overflows int.
				if ((long) xn * xn > x) {
					xn--;
				}
			} else {
				if (x >= 1048576) {
					if (x >= 4194304) {
						xn = table[x >> 16] << 4;
					} else {
						xn = table[x >> 14] << 3;
					}
				} else {
					if (x >= 262144) {
						xn = table[x >> 12] << 2;
					} else {
						// For example, x = 100000 lands here with index 100000 >> 10 = 97; after
						// one Newton step and the check, the result is 316, the floor of 316.23.
						xn = table[x >> 10] << 1;
					}
				}
				xn = (xn + 1 + (x / xn)) >> 1;
				// Roots in this range are below 4096, so the square fits in an int.
				if (xn * xn > x) {
					xn--;
				}
			}
		} else {
			if (x >= 256) {
				if (x >= 4096) {
					if (x >= 16384) {
						// Below 65536 the shifted table value plus one is the whole estimate, and
						// the check after it can lower it by one at most.
						xn = table[x >> 8] + 1;
					} else {
						xn = (table[x >> 6] >> 1) + 1;
					}
				} else {
					if (x >= 1024) {
						xn = (table[x >> 4] >> 2) + 1;
					} else {
						xn = (table[x >> 2] >> 3) + 1;
					}
				}
				if (xn * xn > x) {
					xn--;
				}
			} else {
				if (x >= 0) {
					// Values from 0 to 255 index the table directly, which is the shift rule with
					// an input shift of zero, and no correction follows. x = 0 reads the
					// unassigned entry and returns 0.
					xn = table[x] >> 4;
				} else {
					// Any negative x returns -1.
					xn = -1;
				}
			}
		}
		return xn;
	}

}
