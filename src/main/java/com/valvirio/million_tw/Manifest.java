package com.valvirio.million_tw;

// Permission 用の Manifest クラス。C2D_MESSAGE の Permission を宣言する。
public final class Manifest {
	/**
	 * Permission name is prefixed with this app's package, com.valvirio.million_tw.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.valvirio.million_tw.permission.C2D_MESSAGE";
	}
}
