/*
 * Drives ValvirioSPPLibrary against a Robolectric Bluetooth adapter: each test bonds fake devices,
 * starts the library, waits for its reader thread to open a socket, then writes byte packets into
 * that socket's shadow input stream and checks the pressure and button flags in the Bundles the
 * library posts to a main-looper handler. Helpers read library fields by reflection and poll them,
 * because the reader runs on its own thread. write blocks until the pen thread has written, waits
 * for the reader to drain the stream, then idles the main looper, so each assertion sees every
 * message those bytes caused. tearDown stops the library and checks that its reader thread ended.
 */
package com.valvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The pen is Robolectric's shadow socket, fed by a writer thread of its own; ending that thread drops the link. */
@RunWith(RobolectricTestRunner.class)
public class ValvirioSPPLibraryTest {
	/**
	 * Robolectric shadows this default adapter; setUp enables it and pair sets its bonded devices.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Bundles in the order the handler ran them; assertLast reads only the newest.
	 */
	private final List<Bundle> received = new ArrayList<>();
	/**
	 * Bound to the main looper, so messages from the reader reach received only once awaitReader
	 * idles that looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			received.add(msg.getData());
		}
	};
	/**
	 * Runs the pen's writes on one thread; a test that shuts it down must assign a fresh executor
	 * before writing again.
	 */
	private ExecutorService pen = Executors.newSingleThreadExecutor();
	private ValvirioSPPLibrary library;
	private static final String PEN = "00:11:22:33:44:55";

	@Before
	public void setUp() {
		// The field is static, so it is reset here to keep a value set under an earlier test from
		// reaching this library.
		ReflectionHelpers.setStaticField(ValvirioSPPLibrary.class, "address", "");
		shadowOf(adapter).setEnabled(true);
		library = new ValvirioSPPLibrary(RuntimeEnvironment.getApplication(), handler);
	}

	@After
	public void tearDown() throws Exception {
		library.stop();
		awaitEnd();
	}

	private void pair(String... addresses) {
		HashSet<BluetoothDevice> devices = new HashSet<>();
		for (String address : addresses) {
			devices.add(adapter.getRemoteDevice(address));
		}
		shadowOf(adapter).setBondedDevices(devices);
	}

	private BluetoothSocket startWithPen(String... addresses) throws Exception {
		pair(addresses);
		// Taken before start so awaitSocket waits for a socket other than this one, which is null
		// on a fresh library.
		BluetoothSocket old = ReflectionHelpers.getField(library, "btSocket");
		library.start();
		return awaitSocket(old);
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms and fails after 10 seconds.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	private BluetoothSocket awaitSocket(BluetoothSocket old) throws Exception {
		await(() -> {
			BluetoothSocket socket = ReflectionHelpers.getField(library, "btSocket");
			// Also requires the library's inputStream to be this socket's stream, so a socket
			// assigned before its stream was taken does not count yet.
			return socket != null && socket != old
					&& socket.getInputStream() == ReflectionHelpers.getField(library, "inputStream");
		});
		return ReflectionHelpers.getField(library, "btSocket");
	}

	/** Waits until the reader has read all that the pen wrote and sleeps or blocks, then runs the handler. */
	private void awaitReader() throws Exception {
		Thread reader = ReflectionHelpers.getField(library, "mGetDataThread");
		InputStream input = ReflectionHelpers.getField(library, "inputStream");
		// input is null while no socket is open, as when start runs with no bonded pen.
		await(() -> (input == null || input.available() == 0) && reader.getState() == Thread.State.TIMED_WAITING);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The pen writes one packet for each pair of button byte and pressure byte. */
	private void send(BluetoothSocket socket, int... buttonsAndPressure) throws Exception {
		// Each pair takes six bytes: i steps by 2, so a pair starts at i*3 and its buttons and
		// pressure sit at offsets 3 and 4. send(s, 0x10, -1) writes {0,0,0,0x10,0xFF,0}, which the
		// tests expect as pressure 255 with button1 set.
		byte[] packets = new byte[buttonsAndPressure.length * 3];
		for (int i = 0; i < buttonsAndPressure.length; i += 2) {
			packets[i * 3 + 3] = (byte) buttonsAndPressure[i];
			packets[i * 3 + 4] = (byte) buttonsAndPressure[i + 1];
		}
		write(socket, packets);
	}

	/** The pen writes these bytes at once; null closes its stream. */
	private void write(BluetoothSocket socket, byte[] bytes) throws Exception {
		// get blocks until the pen thread has written and rethrows anything the write threw.
		pen.submit(() -> {
			if (bytes == null) {
				shadowOf(socket).getInputStreamFeeder().close();
			} else {
				shadowOf(socket).getInputStreamFeeder().write(bytes);
			}
			return null;
		}).get();
		awaitReader();
	}

	private void awaitEnd() throws Exception {
		pen.shutdown();
		Thread reader = ReflectionHelpers.getField(library, "mGetDataThread");
		// Waits at most 10 seconds; the assert then fails if the reader is still running.
		reader.join(10000);
		assertFalse(reader.isAlive());
	}

	private void assertLast(int pressure, boolean button1, boolean button2) {
		Bundle data = received.get(received.size() - 1);
		assertEquals(pressure, data.getInt("pressure"));
		assertEquals(button1, data.getBoolean("button1"));
		assertEquals(button2, data.getBoolean("button2"));
	}

	@Test
	public void startReadsPacketsFromTheLastBondedPen() throws Exception {
		BluetoothSocket socket = startWithPen("00:11:22:33:44:55", "66:77:88:99:AA:BB");
		List<BluetoothDevice> bonded = new ArrayList<>(adapter.getBondedDevices());
		// The expected device is the last one in the adapter's bonded-set order, which need not be
		// the last address passed in.
		assertEquals(bonded.get(bonded.size() - 1), socket.getRemoteDevice());

		send(socket, 0x10, -1);
		assertLast(255, true, false);
		send(socket, 0x01, 200);
		assertLast(200, false, true);
		send(socket, 0, 0);
		assertLast(0, false, false);

		// One packet split over two writes: the reader must join these four bytes with the next
		// two before reporting pressure 100 with button1.
		write(socket, new byte[] {0, 0, 0, 0x10});
		write(socket, new byte[] {100, 0});
		assertLast(100, true, false);
	}

	@Test
	public void handlerSeesOnlyTheNewestOfQueuedPackets() throws Exception {
		send(startWithPen(PEN), 0, 10, 0, 20);
		// Both packets arrive in one write, yet only one message, carrying the newer pressure,
		// reaches the handler.
		assertEquals(1, received.size());
		assertLast(20, false, false);
	}

	@Test
	public void pauseReadsWithoutSendingUntilResume() throws Exception {
		BluetoothSocket socket = startWithPen(PEN);
		library.pause();
		send(socket, 0x10, 10);
		assertTrue(received.isEmpty());
		// The packet read while paused is not delivered on resume; only the next one is.
		library.resume();
		send(socket, 0, 20);
		assertEquals(1, received.size());
		assertLast(20, false, false);
	}

	@Test
	public void droppedLinkIsPickedUpOnANewSocket() throws Exception {
		BluetoothSocket socket = startWithPen(PEN);
		send(socket, 0, 10);
		// Ending the pen thread drops the link; a new executor is needed to write to the
		// reconnected socket.
		pen.shutdown();
		pen = Executors.newSingleThreadExecutor();
		socket = awaitSocket(socket);
		send(socket, 0, 20);
		assertLast(20, false, false);

		// Closing the stream also drops the link, and the library is expected to open another
		// socket.
		write(socket, null);
		send(awaitSocket(socket), 0, 30);
		assertLast(30, false, false);
	}

	@Test
	public void penPairedAfterStartIsPickedUp() throws Exception {
		library.start();
		// No pen is bonded yet, so the reader waits with no socket and awaitReader finds a null
		// stream.
		awaitReader();
		pair(PEN);
		// null because no socket existed before pairing.
		send(awaitSocket(null), 0, 10);
		assertLast(10, false, false);
	}

	@Test
	public void stopEndsTheReaderAndStartConnectsAgain() throws Exception {
		BluetoothSocket socket = startWithPen(PEN);
		send(socket, 0, 30);
		library.stop();
		awaitEnd();
		// awaitEnd shut the old pen down, so writing after the restart needs a new one.
		pen = Executors.newSingleThreadExecutor();
		send(startWithPen(PEN), 0, 10);
		assertLast(10, false, false);
	}

	@Test
	public void stopWithNoPenReturnsAndEndsTheReader() throws Exception {
		library.start();
		awaitReader();
		library.stop();
		awaitEnd();
	}
}
