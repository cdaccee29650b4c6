/*
 * Tests how the global UDP noise mode steers the datagrams of a small program that is compiled and
 * instrumented once for the whole class. The setup writes a properties file that targets package
 * p, turns general noise off, and starts datagram fault injection in noNoise mode for both
 * directions. Each test then sets a mode through UdpNoiseState and runs a main class through the
 * shared instrumented loader. The mode is static state, so every test sets it first rather than
 * relying on what an earlier test left.
 */
package com.ibm.contest.runtimecore.udp;

import com.ibm.contest.config.BehindLicenceCheck;
import com.ibm.contest.config.State;
import com.ibm.contest.instrumentation.TestProgram;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UdpNoiseStateTest {

	/** Sends args[0] datagrams to itself on loopback from another thread and counts what arrives. */
	static final String SOURCE = String.join("\n",
			"package p;",
			"import java.net.*;",
			"public class Main {",
			"  static DatagramSocket rx;",
			"  static int count;",
			"  static void send() {",
			"    try {",
			"      DatagramSocket tx = new DatagramSocket();",
			"      for (int i = 0; i < count; i++) tx.send(new DatagramPacket(new byte[] {(byte) i}, 1, rx.getLocalSocketAddress()));",
			"    } catch (Exception e) { throw new RuntimeException(e); }",
			"  }",
			"  public static void main(String[] args) throws Exception {",
			"    count = Integer.parseInt(args[0]);",
			"    rx = new DatagramSocket(0, InetAddress.getLoopbackAddress());",
			"    rx.setSoTimeout(300);",
			"    Thread sender = new Thread(Main::send);",
			"    sender.start();",
			"    sender.join();",
			"    int received = 0;",
			"    try { while (true) { rx.receive(new DatagramPacket(new byte[10], 10)); received++; } }",
			"    catch (SocketTimeoutException e) { }",
			"    System.out.println(\"received \" + received + \" by \" + rx.getClass().getSimpleName());",
			"  }",
			"}");

	/** Sends 5 datagrams, sets the mode to noNoise while its receiver is inside receive(), then sends 5 more. */
	static final String CHANGE = String.join("\n",
			"package p;",
			"import java.net.*;",
			"import com.ibm.contest.runtimecore.udp.*;",
			"public class Change {",
			"  static volatile int received;",
			"  public static void main(String[] args) throws Exception {",
			"    received = 0;",
			"    DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress());",
			"    Thread receiver = new Thread(() -> {",
			"      try { while (true) { rx.receive(new DatagramPacket(new byte[10], 10)); received++; } }",
			"      catch (Exception e) { }",
			"    });",
			"    receiver.start();",
			"    DatagramSocket tx = new DatagramSocket();",
			"    for (int i = 0; i < 10; i++) {",
			"      if (i == 5) { Thread.sleep(300); UdpNoiseState.setMode(UdpNoiseMode.noNoise); }",
			"      tx.send(new DatagramPacket(new byte[] {(byte) i}, 1, rx.getLocalSocketAddress()));",
			"    }",
			"    for (int i = 0; i < 100 && received < 10; i++) Thread.sleep(20);",
			"    rx.close();",
			"    System.out.println(\"received \" + received);",
			"  }",
			"}");

	@TempDir
	static File dir;
	/**
	 * The loader holding the instrumented p.Main and p.Change, shared by all tests.
	 */
	static ClassLoader program;

	@BeforeAll
	static void instrumentWithDatagramFaultInjection() throws Exception {
		File props = new File(dir, "KingProperties");
		Files.write(props.toPath(), List.of("output=" + dir, "random=false", "targetClasses=p", "noiseFrequency=0",
				"datagramFaultInjectionMode=noNoise", "datagramFaultInjectionDirection=both"));
		// Instrumentation is started with these properties before the loader is built, so the
		// classes in p are instrumented as they load.
		BehindLicenceCheck.start(State.TEST_CLASS_LOAD_INSTRUMENTATION, props);
		program = new TestProgram(dir, "p.Main", SOURCE, "p.Change", CHANGE).instrumentedLoader();
	}

	@Test
	void blockModeDropsTheProgramsDatagrams() throws Exception {
		UdpNoiseState.setMode(UdpNoiseMode.block);
		String printed = TestProgram.runMain(program, "p.Main", "5");
		// Only the last printed line is checked. It must show that none of the five datagrams
		// arrived before the 300 ms receive timeout, and that the receiving socket's class is
		// Ct_DatagramSocket rather than the DatagramSocket the source creates.
		assertEquals("received 0 by Ct_DatagramSocket", printed.lines().reduce((a, b) -> b).get());
	}

	/** Block drops only what arrives before the change; delay then delivers what it held too. */
	@Test
	void aReceiveHeldInBlockOrDelayGoesOnOnceTheModeChanges() throws Exception {
		// In block mode the first five sends are dropped while the receiver waits. After its 300
		// ms pause the program switches to noNoise, so only the last five arrive: received 5.
		UdpNoiseState.setMode(UdpNoiseMode.block);
		assertEquals("received 5", TestProgram.runMain(program, "p.Change").lines().reduce((a, b) -> b).get());
		// In delay mode the first five are held rather than dropped and are delivered once the
		// mode changes, so all ten are counted.
		UdpNoiseState.setMode(UdpNoiseMode.delay);
		assertEquals("received 10", TestProgram.runMain(program, "p.Change").lines().reduce((a, b) -> b).get());
	}

	/**
	 * With the default frequency (100 promil) a switch is made at about 12 promil of the sends, and a
	 * temporary mode ends at about 10 promil.
	 */
	@Test
	void radicalRandomModeSwitchesForAWhileToTemporaryModes() throws Exception {
		List<String> changes = new CopyOnWriteArrayList<>();
		// Each state change is kept as its text, in the order the listener receives it.
		UdpNoiseState.addStateChangeListener(e -> changes.add(e.toString()));
		UdpNoiseState.setMode(UdpNoiseMode.radicalRandom);
		// A thousand sends give enough chances, at the rates above, for at least one temporary
		// mode to start and end.
		TestProgram.runMain(program, "p.Main", "1000");
		// Finds the first change into a temporary delay or block mode; orElseThrow fails the test
		// if none happened.
		int tmp = changes.indexOf(changes.stream().filter(c -> c.endsWith("random-tmp-delay") || c.endsWith("random-tmp-block"))
				.findFirst().orElseThrow());
		// After that point the mode must go back to radicalRandom, which shows the temporary mode
		// ended; the whole list serves as the failure message.
		assertTrue(changes.subList(tmp, changes.size()).contains("state property mode is being changed to: radicalRandom"),
				changes.toString());
	}
}
