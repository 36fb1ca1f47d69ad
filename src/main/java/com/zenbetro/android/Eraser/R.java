package com.zenbetro.android.Eraser;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int black = 2130837504;
		public static final int blue = 2130837505;
		public static final int gray = 2130837506;
		public static final int picea_icon = 2130837507;
		public static final int prog_color = 2130837508;
		public static final int red = 2130837509;
		public static final int top_banner_picea = 2130837510;
		public static final int white = 2130837511;
	}

	public static final class id {
		public static final int ProgressBar01 = 2131099656;
		public static final int ProgressBar02 = 2131099658;
		public static final int ProgressBar03 = 2131099654;
		public static final int ProgressBar04 = 2131099652;
		public static final int ProgressBar05 = 2131099650;
		public static final int RelativeLayout01 = 2131099659;
		public static final int TextView01 = 2131099660;
		public static final int TextView02 = 2131099657;
		public static final int TextView03 = 2131099655;
		public static final int TextView04 = 2131099653;
		public static final int TextView05 = 2131099651;
		public static final int TextView06 = 2131099649;
		public static final int imageView1 = 2131099648;
		public static final int textView1 = 2131099661;
	}

	public static final class layout {
		public static final int main = 2130903040;
	}

	public static final class raw {
		public static final int exeqtarm = 2130968576;
		public static final int neutroni2 = 2130968577;
	}

	public static final class string {
		public static final int app_name = 2131034112;
	}
}
