/*
 * Tests the frame layer with the terminal's frame codec: DLE escaping, the checksum, single frames
 * on the wire, and the two exchanges that split a message into acknowledged frames and join it
 * again. Single frames go through in-memory streams. Exchanges that must answer each other are
 * wired with piped streams and a second thread, since each side blocks waiting for the other. The
 * retry tests feed canned NAK and ACK bytes or a silent pipe, then count the written bytes to see
 * how many copies went out.
 */
package com.braberix.headstart.heft.frames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braberix.headstart.heft.TestTerminal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class FrameExchangeTest {

    /**
     * Same headers as TestTerminal, so wire checks can compare against its header constants.
     */
    private final FrameCodec codec = TestTerminal.frameCodec();

    private byte[] write(Frame frame) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write(frame, out);
        return out.toByteArray();
    }

    @Test
    public void dleEscapingDoublesEachDle() {
        // Each 16 is doubled, so {1, 16, 2, 16} becomes {1, 16, 16, 2, 16, 16}, and unescape gives
        // back the original.
        byte[] data = {1, 16, 2, 16};
        byte[] escaped = DleEscape.escape(data);
        assertArrayEquals(new byte[]{1, 16, 16, 2, 16, 16}, escaped);
        assertArrayEquals(data, DleEscape.unescape(escaped));
        byte[] plain = {1, 2};
        // With no 16 present, escape returns the very same array, checked by identity rather than
        // content.
        assertTrue(plain == DleEscape.escape(plain));
    }

    /**
     * The leading x puts the digits at offset 1 for 9 bytes, so the checksum must respect offset
     * and length rather than the whole array.
     */
    @Test
    public void checksumIsACrc16() {
        // The CRC-16 of "123456789" with polynomial 0x1021 and initial value 0 is 0x31C3.
        assertEquals(0x31C3, new MessageFrameSupport().checksum("x123456789".getBytes(), 1, 9));
    }

    @Test
    public void dataFramesCarryATrailerAndAChecksum() throws IOException {
        // The payload already holds a doubled 16 and is written unchanged, so wire bytes 2 to 5
        // equal it, then 16, 23; with 2 header, 4 payload, 2 trailer and 2 checksum bytes that
        // makes the 10 checked below.
        byte[] wire = write(new MessageFrame(new byte[]{'A', 16, 16, 3}, true));
        // Header, escaped payload, DLE ETB, checksum.
        assertEquals(TestTerminal.DATA_HEADER[1], wire[1]);
        assertArrayEquals(new byte[]{'A', 16, 16, 3, 16, 23}, java.util.Arrays.copyOfRange(wire, 2, 8));
        assertEquals(10, wire.length);
        MessageFrame back = (MessageFrame) codec.read(new ByteArrayInputStream(wire));
        assertArrayEquals(new byte[]{'A', 16, 16, 3}, back.payload);
        // The partial flag survives both as true here and, on the next line, as false.
        assertTrue(back.partial);
        assertFalse(((MessageFrame) codec.read(new ByteArrayInputStream(write(new MessageFrame(new byte[]{1}, false)))))
                .partial);
        assertTrue(codec.read(new ByteArrayInputStream(write(new PositiveAcknowledgmentFrame())))
                instanceof PositiveAcknowledgmentFrame);
        // A NAK has no body, so the bare header {16, 21} decodes as one.
        assertTrue(codec.read(new ByteArrayInputStream(new byte[]{16, 21})) instanceof NegativeAcknowledgmentFrame);

        // Flipping a bit in the escaped payload makes the frame invalid, which reading reports as
        // InvalidFrameException instead of returning a frame.
        wire[3] ^= 1;
        assertThrows(InvalidFrameException.class, () -> codec.read(new ByteArrayInputStream(wire)));
        // Bytes matching no registered header, and a frame class with no registration, are both
        // refused with IOException.
        assertThrows(IOException.class, () -> codec.read(new ByteArrayInputStream(new byte[]{9, 9})));
        assertThrows(IOException.class, () -> codec.write(new Frame() { }, new ByteArrayOutputStream()));
        // The first commit's headers for data, ACK and end of session are blank: nothing reads as them.
        assertThrows(IOException.class, () -> new FrameCodec().read(new ByteArrayInputStream(wire)));
    }

    @Test
    public void aMessageIsSplitIntoFramesAndAcknowledged() throws Exception {
        PipedOutputStream toReader = new PipedOutputStream();
        PipedInputStream readerInput = new PipedInputStream(toReader, 4096);
        PipedOutputStream toWriter = new PipedOutputStream();
        PipedInputStream writerInput = new PipedInputStream(toWriter, 4096);
        // Every index divisible by 3 holds 16, so 9 of the 25 bytes are DLEs; escaping turns them
        // into 34 bytes before they are split into frames of 8.
        byte[] message = new byte[25];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) (i % 3 == 0 ? 16 : i);
        }
        // Snapshot of the threads already alive, so only threads started during the exchange count
        // as left over.
        java.util.Set<Thread> threadsBefore = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // Cross-wired pipes: the writer's frames reach the reader through toReader, and the
        // reader's answers reach the writer through toWriter.
        ReadFrameExchange reader = new ReadFrameExchange(readerInput, toWriter, codec, 5000);
        byte[][] received = new byte[1][];
        // readMessage blocks until the whole message is in, so it runs on its own thread while
        // this one sends.
        Thread thread = new Thread(() -> {
            try {
                received[0] = reader.readMessage();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        // Frames of 8 bytes: a DLE that does not fit with its twin moves to the next frame.
        WriteFrameExchange writer = new WriteFrameExchange(writerInput, toReader, codec, 8, 5000, 3);
        writer.sendFrames(message);
        // A bounded wait: if the reader hangs, received[0] stays null and the comparison fails
        // instead of the test hanging.
        thread.join(5000);
        assertArrayEquals(message, received[0]);

        // Both exchanges are done, so the read threads they started end.
        java.util.Set<Thread> left = new java.util.HashSet<Thread>();
        // Polls for up to 2 seconds every 20 ms, since exchange threads may still be finishing;
        // names starting with pool- are what the default executor thread factory gives.
        for (long deadline = System.currentTimeMillis() + 2000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            left.clear();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!threadsBefore.contains(t) && t.getName().startsWith("pool-")) {
                    left.add(t);
                }
            }
            if (left.isEmpty()) {
                break;
            }
        }
        // Both exchanges stay reachable, so no finalizer ends their threads instead.
        assertEquals(reader + " " + writer, java.util.Collections.emptySet(), left);
    }

    @Test
    public void writingRetriesOnNakAndTimeoutThenEndsTheSession() throws Exception {
        // The peer refuses twice, then answers nothing: three attempts, then an end-of-session frame.
        PipedOutputStream peer = new PipedOutputStream();
        // The pipe holds two NAKs and its writer stays open, so the third attempt's read blocks
        // until the 200 ms timeout, and that is the third failure.
        InputStream naks = new PipedInputStream(peer);
        peer.write(new byte[]{16, 21, 16, 21});
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Exception failure = assertThrows(Exception.class,
                () -> new WriteFrameExchange(naks, sent, codec, 64, 200, 3).sendFrames(new byte[]{1, 2}));
        assertTrue(failure.getMessage(), failure.getMessage().contains("attempts exceeded"));
        byte[] frame = write(new MessageFrame(new byte[]{1, 2}, false));
        byte[] all = sent.toByteArray();
        // Three copies of the frame, then the 2-byte end-of-session frame: with an n-byte frame,
        // 3n + 2 bytes in total.
        assertEquals(3 * frame.length + 2, all.length);
        assertArrayEquals(TestTerminal.END_HEADER, java.util.Arrays.copyOfRange(all, all.length - 2, all.length));

        // A NAK then an ACK: the frame goes out twice and the send succeeds.
        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        // A byte array answers at once, NAK then ACK, so exactly two copies go out and no end
        // frame follows.
        answers.write(new byte[]{16, 21});
        answers.write(TestTerminal.ACK_HEADER);
        new WriteFrameExchange(new ByteArrayInputStream(answers.toByteArray()), twice, codec, 64, 2000, 3)
                .sendFrames(new byte[]{1, 2});
        assertEquals(2 * frame.length, twice.size());

        // The peer drops the first copy and acknowledges each later one: the resent copy's ACK ends the send.
        PipedOutputStream toPeer = new PipedOutputStream();
        PipedInputStream peerInput = new PipedInputStream(toPeer, 4096);
        PipedOutputStream acks = new PipedOutputStream();
        PipedInputStream writerInput = new PipedInputStream(acks);
        // Acts as the peer: it decodes every copy and acknowledges from the second copy on, so the
        // writer must wait out its 300 ms once and resend.
        Thread dropsTheFirstCopy = new Thread(() -> {
            try {
                for (int copy = 0; ; copy++) {
                    codec.read(peerInput);
                    if (copy > 0) {
                        acks.write(TestTerminal.ACK_HEADER);
                        acks.flush();
                    }
                }
            } catch (IOException closed) {
                // the writer is done
            }
        });
        dropsTheFirstCopy.start();
        new WriteFrameExchange(writerInput, toPeer, codec, 64, 300, 3).sendFrames(new byte[]{1, 2});
        // Closing the writer's pipe makes the peer's next read throw IOException, which ends its
        // loop so join returns.
        toPeer.close();
        dropsTheFirstCopy.join();
    }

    @Test
    public void readingNaksABadFrameAndSkipsStrayAcknowledgments() throws Exception {
        byte[] good = write(new MessageFrame(new byte[]{5, 6}, false));
        byte[] bad = good.clone();
        // Changing the first payload byte from 5 to 7 leaves the checksum wrong, so that copy is
        // refused with a NAK.
        bad[2] = 7;
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        // The input is a stray ACK, the bad frame, then the good one; since the replies are only
        // NAK then ACK, the stray ACK draws no reply.
        input.write(TestTerminal.ACK_HEADER);
        input.write(bad);
        input.write(good);
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        byte[] message = new ReadFrameExchange(new ByteArrayInputStream(input.toByteArray()), replies, codec, 2000)
                .readMessage();
        assertArrayEquals(new byte[]{5, 6}, message);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{16, 21});
        expected.write(TestTerminal.ACK_HEADER);
        assertArrayEquals(expected.toByteArray(), replies.toByteArray());

        // A pipe whose writer never writes keeps readMessage waiting until its 100 ms timeout,
        // which surfaces as the backport TimeoutException type.
        PipedInputStream silent = new PipedInputStream(new PipedOutputStream());
        assertThrows(edu.emory.mathcs.backport.java.util.concurrent.TimeoutException.class,
                () -> new ReadFrameExchange(silent, new ByteArrayOutputStream(), codec, 100).readMessage());
    }
}
