package valvadex.agent.app;

/**
 * A context name and the URL prefix it stands for.
 */
public class NameAndUrl {
	/**
	 * Fixed at construction; the constructor accepts null for either field.
	 */
	public final String name;
	public final String url;

	public NameAndUrl(String name, String url) {
		this.name = name;
		this.url = url;
	}
}
