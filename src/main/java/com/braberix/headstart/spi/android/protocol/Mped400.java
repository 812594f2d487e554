/*
 * Builds device connections for the protocol named "EFT". Everything a connection needs is fixed
 * at construction: a bureau connector, a message codec, a frame codec, a size limit, a
 * write-attempt count, three timeouts and a polling interval. The constructors chain from an
 * Android Context, to an AndroidBureauConnector, to the default codecs, to the default numbers,
 * and finally to the full constructor, which validates them. Each openDeviceConnection call wraps
 * the caller's shared secret in a DefaultSharedSecretProcessor and passes it, with the stored
 * settings, into a new Mped400Connection.
 */
package com.braberix.headstart.spi.android.protocol;

import android.content.Context;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.heft.Mped400Connection;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.HeadstartProtocol;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.android.AndroidBureauConnector;
import com.braberix.headstart.spi.secret.DefaultSharedSecretProcessor;
import com.braberix.util.Assert;
import com.braberix.util.io.DataCodec;

public class Mped400 implements HeadstartProtocol {

    /* MPED-400 protocol manager.
     */

    private static final int DEFAULT_MAX_DATA_LENGTH = 1024;
    private static final int DEFAULT_MAX_WRITE_ATTEMPTS = 3;
    /**
     * The defaults work out to 20000, 15000, 45000 and 1000; they are handed unchanged to
     * Mped400Connection, which decides their unit.
     */
    private static final long DEFAULT_ACK_TIMEOUT = 20*1000L;
    private static final long DEFAULT_COMMAND_TIMEOUT = 15*1000L;
    private static final long DEFAULT_STATE_POLLING_INTERVAL = 1000L;
    private static final long DEFAULT_FINANCIAL_TIMEOUT = 45*1000L;

    /**
     * Returned by getName as the identifier of this protocol.
     */
    public static final String NAME = "EFT";

    private final BureauConnector bureauConnector;

    private final DataCodec messageCodec;
    private final DataCodec frameCodec;

    private final int maxDataLength;
    private final int maxWriteAttempts;

    private final long ackTimeout;
    private final long commandTimeout;
    private final long financialTimeout;

    private final long statePollingInterval;


    /**
     * The full constructor checks every argument before keeping it: the collaborators must be
     * non-null and every numeric setting must be greater than zero. The defaults used by the
     * shorter constructors satisfy all of these checks.
     */
    public Mped400(final BureauConnector bureauConnector, final DataCodec messageCodec, final DataCodec frameCodec,
    	final int maxDataLength, final int maxWriteAttempts, final long ackTimeout, final long commandTimeout,
        final long financialTimeout, final long statePollingInterval) {

        Assert.notNull(bureauConnector);
        this.bureauConnector = bureauConnector;

        Assert.notNull(messageCodec);
        this.messageCodec = messageCodec;

        Assert.notNull(frameCodec);
        this.frameCodec = frameCodec;

        Assert.greater(maxWriteAttempts, 0L, "Illegal max write attempts value.");

        this.maxWriteAttempts = maxWriteAttempts;

        Assert.greater(ackTimeout, 0L, "Illegal ACK timeout value.");

        this.ackTimeout = ackTimeout;

        Assert.greater(commandTimeout, 0L, "Illegal command timeout value.");

        this.commandTimeout = commandTimeout;

        Assert.greater(financialTimeout, 0L, "Illegal financial timeout value.");

        this.financialTimeout = financialTimeout;

        Assert.greater(statePollingInterval, 0L, "Illegal state polling interval value.");

        this.statePollingInterval = statePollingInterval;

        Assert.greater(maxDataLength, 0L, "Illegal max data length value.");

        this.maxDataLength = maxDataLength;
    }


    /**
     * Uses the caller's codecs with all DEFAULT_ numeric settings.
     */
    public Mped400(final BureauConnector bureauConnector, final DataCodec messageCodec, final DataCodec frameCodec) {

        this(bureauConnector, messageCodec, frameCodec, DEFAULT_MAX_DATA_LENGTH, DEFAULT_MAX_WRITE_ATTEMPTS, DEFAULT_ACK_TIMEOUT,
            DEFAULT_COMMAND_TIMEOUT, DEFAULT_FINANCIAL_TIMEOUT, DEFAULT_STATE_POLLING_INTERVAL);
    }


    public Mped400(final BureauConnector bureauConnector) {

        this(bureauConnector, new MessageCodec(), new FrameCodec());
    }


    /** Create MPED-400 protocol manager with default settings
     *
     * @param context Android context
     */
    public Mped400(final Context context) {
        this(new AndroidBureauConnector(context));
    }


    @Override
    public String getName(){
        return NAME;
    }


    /**
     * Replaced on every openDeviceConnection call, so after several calls it refers to the
     * processor built for the latest secret only.
     */
    private SharedSecretProcessor secretProcessor;


    @Override
    public HeadstartDeviceConnection openDeviceConnection(final DeviceManager deviceManager, final DeviceDescriptor descriptor, final byte[] sharedSecret)
        throws HeadstartOperationException {

        secretProcessor = new DefaultSharedSecretProcessor(sharedSecret);
        Assert.notNull(secretProcessor);

        // The codecs, bureau connector and settings held by this instance are passed to every
        // connection it opens.
        return new Mped400Connection(deviceManager, descriptor, bureauConnector, secretProcessor, messageCodec, frameCodec, maxDataLength, maxWriteAttempts,
            ackTimeout, commandTimeout, financialTimeout, statePollingInterval);
    }
}
