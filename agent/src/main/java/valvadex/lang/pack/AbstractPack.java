package valvadex.lang.pack;

import valvadex.lang.value.Value;

/**
 * A unit of data sent to the collector; it travels as one JSON line of its public fields, with
 * "pack" naming its class.
 */
public abstract class AbstractPack {
	/**
	 * Set per instance from the runtime class, e.g. "TextPack" for a TextPack.
	 */
	public String pack = getClass().getSimpleName();
	public long time;
	/** the agent's identity, stamped by DataPackSender.setInfo */
	public String oname;
	public String okind;
	public String onode;

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Written by Value.json as a valvadex.lang object: its public fields that are not null.
		Value.json(sb, this);
		return sb.toString();
	}
}
