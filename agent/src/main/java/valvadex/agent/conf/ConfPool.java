package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Connection pool collectors. Set from valvadex.conf by Configure, key = field name.
 */
public class ConfPool {
	public static boolean counter_pool_enabled = true;
	public static boolean pool_detail_enabled = false;
	public static boolean debug_pool_detail_enabled = false;
	public static boolean dbcon_pool_max_enabled = false;
	public static boolean dbcon_pool_state_enabled = false;
	public static boolean dbcp_pool_enabled = true;
	public static String dbcp_pool_method_name = "";
	public static boolean c3p0_pool_enabled = true;
	public static String c3p0_pool_method_name = "";
	public static boolean druid_pool_enabled = true;
	public static boolean hikari_pool_enabled = true;
	public static boolean metric_hikari_pool_enabled = false;
	public static boolean debug_metric_hikari_pool_enabled = false;
	public static boolean hybris_pool_enabled = true;
	public static boolean jboss_datasource_pool_enabled = true;
	public static boolean jedis_pool_enabled = true;
	public static boolean jeus_pool_enabled = true;
	public static boolean tomcat_pool_enabled = true;
	public static boolean weblogic_pool_enabled = true;
	/**
	 * These default to null, so an absent key sets the field back to null, unlike the "" defaults
	 * above. A key present with no value gives "".
	 */
	public static String custom_pool_id = null;
	public static String custom_pool_method_name = null;
	public static String custom_pool_method_active = null;
	public static String custom_pool_method_idle = null;
	public static String custom_pool_method_total = null;
	/** a pool class whose objects register under custom_pool_id (else under the class name) */
	public static String custom_pool_class = "";
	/** plug-in for the pools under ids that no collector owns: static process(String, Object, WrDBPoolResult) */
	public static String plugin_custom_pool_class = "";

	static {
		// After the fields, so their initial values become the defaults that Configure restores
		// for absent keys.
		Configure.getInstance();
	}
}
