/*
 * Checks that the pack sender writes packs as JSON lines to a collector socket. A single PackLines
 * is opened before both tests and closed after them, so both read from the same connection. A
 * counter tick sends its task packs and the counter pack, and a zipped batch arrives as one line.
 */
package valvadex.agent.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.counter.CounterExecutingManager;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;

public class DataPackSenderTest {
	static PackLines lines;

	@BeforeClass
	public static void collector() throws Exception {
		lines = new PackLines();
	}

	@AfterClass
	public static void close() throws Exception {
		lines.close();
	}

	@Test
	public void counterTickSendsItsPacksAsLines() throws Exception {
		// The tick time passed here must come back as the time field of both the thread_state pack
		// and the counter pack.
		new CounterExecutingManager().process(1234565000L);
		// the tasks send their own packs before the counter pack itself
		String threads = lines.lineWith("\"category\":\"thread_state\"");
		assertTrue(threads, threads.contains("\"live\":") && threads.contains("\"time\":1234565000"));
		String counter = lines.lineWith("\"pack\":\"CounterPack1\"");
		assertTrue(counter, counter.startsWith("{") && counter.contains("\"time\":1234565000"));
		// The cpu_cores field must equal this JVM's available processor count.
		assertTrue(counter, counter.contains("\"cpu_cores\":" + Runtime.getRuntime().availableProcessors()));
	}

	@Test
	public void zippedBatchIsOneLineOfItsPacks() throws Exception {
		List<AbstractPack> packs = new ArrayList<AbstractPack>();
		for (int i = 1; i <= 3; i++) {
			ActiveStackPack1 p = new ActiveStackPack1();
			p.txid = i;
			p.callstack = new int[] { i, -i };
			packs.add(p);
		}
		// The batch line is "ZIP " followed by Base64 of gzip data. The unzipped text has one JSON
		// pack per line.
		DataPackSender.sendActiveStackZip(packs);
		String line = lines.lineWith("ZIP ");
		// substring(4) drops the "ZIP " prefix before decoding.
		byte[] zip = java.util.Base64.getDecoder().decode(line.substring(4));
		BufferedReader batch = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(zip)), "UTF-8"));
		List<String> got = new ArrayList<String>();
		for (String l; (l = batch.readLine()) != null;)
			got.add(l);
		// Three packs give three lines in the order they were added, so the third line carries
		// txid 3.
		assertEquals(3, got.size());
		assertTrue(got.get(2), got.get(2).contains("\"txid\":3") && got.get(2).contains("\"callstack\":[3,-3]"));
	}
}
