package name.mivitec.android.cppdroid_raw;

public final class R {
	public static final class raw {
		public static final int binutils_compact_2_23_1 = 2131099648;
		public static final int cppcheck_1_64_1 = 2131099649;
		public static final int gcc_4_8_2 = 2131099652;
		public static final int libclang_3_4_3 = 2131099653;
		public static final int libcloog_0_18_0_1 = 2131099654;
		public static final int libgcc_compact_dev_4_8_1 = 2131099655;
		public static final int libgmp_5_0_5_1 = 2131099656;
		public static final int libisl_0_11_1_1 = 2131099657;
		public static final int libmpc_1_0_1_1 = 2131099658;
		public static final int libmpfr_3_1_1_1 = 2131099659;
		public static final int libstdcpp_compact_dev_4_8_1 = 2131099660;
		public static final int ndk_sysroot_16_r9c_1 = 2131099661;
	}
}
