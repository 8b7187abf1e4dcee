package cn.ralnevan.g13000251;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
