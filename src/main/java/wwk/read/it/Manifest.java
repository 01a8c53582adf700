/*
 * Holds permission name strings as constants in a nested permission class.
 */
package wwk.read.it;

public final class Manifest {
    public static final class permission {
        public static final String it="baidu.push.permission.WRITE_PUSHINFOPROVIDER.wwk.read.it";
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
