package valvadex.lang.pack;

/**
 * The text behind a hash (a stack frame, a pool name) that other packs carry.
 */
public class TextPack extends AbstractPack {
	public String type;
	/**
	 * The hash other packs carry in place of this text.
	 */
	public int hash;
	public String text;
}
