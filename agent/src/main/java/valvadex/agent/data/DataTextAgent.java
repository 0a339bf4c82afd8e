/*
 * Sends the text for each type and hash as a TextPack through DataPackSender, skipping hashes
 * already in its set, which setMax(10000) bounds.
 */
package valvadex.agent.data;

import valvadex.lang.pack.TextPack;
import valvadex.util.IntLinkedSet;

/**
 * Sends the text behind a hash once, as a TextPack of its type.
 */
public class DataTextAgent {
	public static final DataTextAgent STACK = new DataTextAgent("stack");
	private static final DataTextAgent DBC = new DataTextAgent("dbc");

	private final String type;
	private final IntLinkedSet sent = new IntLinkedSet().setMax(10000);

	private DataTextAgent(String type) {
		this.type = type;
	}

	public void add(int hash, Object text) {
		// The check and the put share one lock, so two threads adding the same hash at once send
		// it only once.
		synchronized (sent) {
			if (sent.contains(hash))
				return;
			sent.put(hash);
		}
		TextPack p = new TextPack();
		p.type = type;
		p.hash = hash;
		p.text = String.valueOf(text);
		DataPackSender.send(p);
	}

	public static void dbc(int hash, String text) {
		DBC.add(hash, text);
	}
}
