package jp.ralvarel.granboard;

/**
 * Holds the permission string declared for this package.
 */
public final class Manifest {
	public static final class permission {
		/** このアプリが Google Cloud Messaging (GCM) を使用するパーミッション。 */ 
		public static final java.lang.String C2D_MESSAGE="jp.ralvarel.granboard.permission.C2D_MESSAGE"; 
	} 
}
