package com.elrario.sdk.session;

import com.elrario.sdk.FailureType;
import com.elrario.sdk.SessionType;
import com.elrario.sdk.config.MatchItem;
import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.log.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public final class ServerConnection extends Thread {

	private static final byte[] ENCODED = {};
	private static int seed = 239;

	private Socket socket;
	private DataOutputStream out;
	private DataInputStream input;

	private MatchItem target;
	private FailureType failure;
	private SessionType sessionType;
	private SessionCounters listener;
	private CompletionFlag doneFlag;

	private boolean failed;
	private boolean closing;

	public ServerConnection(MatchItem target, SessionType sessionType, SessionCounters listener, CompletionFlag doneFlag) {
		super(decode(ENCODED[179], ENCODED[19], ENCODED[403]));
		this.failed = false;
		this.closing = false;
		this.socket = null;
		this.out = null;
		this.input = null;
		this.target = null;
		this.failure = null;
		this.sessionType = null;
		this.listener = null;
		this.doneFlag = null;

		this.target = target;
		this.sessionType = sessionType;
		this.listener = listener;
		this.doneFlag = doneFlag;
	}

	public final MatchItem getTarget() {
		return this.target;
	}

	public final DataInputStream getInput() {
		return this.input;
	}

	public final FailureType getFailure() {
		return this.failure;
	}

	public final void fail(FailureType failure) {
		this.failure = failure;
		this.listener.recordFailure(failure);
		this.failed = true;
		Logger.debug(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(-ENCODED[347], seed + 5, ENCODED[80]));
		this.shutdown();
	}

	public final void send(byte[] data) {
		try {
			this.out.write(data);
			this.out.flush();
		} catch (SocketException e) {
			if (!this.closing) {
				this.fail(FailureType.NETWORK_ERROR);
			}

			this.failed = true;
		} catch (Exception e) {
			Logger.logExceptionWithTag(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(seed & 0x37, -ENCODED[334], ENCODED[80]), e);
			this.fail(FailureType.SERVER_ERROR);
			this.failed = true;
		}

	}

	// Sends the key, then reads a two-byte length, a status byte and a result code.
	private boolean authenticateV1() throws IOException {
		boolean result = false;
		byte[] key = SdkSettings.INSTANCE.getPublicKey();
		if (key == null) {
			Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(ENCODED[15], 400, ENCODED[80]));
		} else {
			this.out.write(key);
			this.out.flush();
			short length = this.input.readShort();
			boolean ok = true;
			if (length < 2) {
				Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(23, 121, ENCODED[80]) + (int) length);
				ok = false;
			}

			byte status = this.input.readByte();
			if (status != 0) {
				Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(ENCODED[13], ENCODED[13] | 0x21d, ENCODED[80]) + (int) status);
				ok = false;
			}

			byte code = this.input.readByte();
			if (code != 0) {
				Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), decode(ENCODED[89], ENCODED[31], -ENCODED[4]) + (int) code);
			} else {
				result = ok;
			}

			if (!result) {
				this.fail(FailureType.AUTH_ERROR);
			}

			this.socket.setSoTimeout(45000);
		}
		return result;
	}

	// Same handshake as authenticateV1, but with the private key and a big-endian length read byte by byte.
	private boolean authenticateV2() throws IOException {
		boolean result = false;
		byte[] key = SdkSettings.INSTANCE.getPrivateKey();
		if (key == null) {
			Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(ENCODED[24], 360, ENCODED[80]));
		} else {
			this.out.write(key);
			this.out.flush();
			boolean ok = true;
			long high = (long) (this.input.readByte() & 0xff) << 8;
			long length = (this.input.readByte() & 0xff) + high;
			if (length != 2L) {
				Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(ENCODED[109], 577, ENCODED[80]) + length);
				ok = false;
			}

			byte status = this.input.readByte();
			if (status != 0) {
				Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(ENCODED[80], ENCODED[80] | 0x1c7, ENCODED[80]) + (int) status);
				ok = false;
			}

			byte code = this.input.readByte();
			if (code != 0) {
				Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(ENCODED[11], 288, ENCODED[80]) + (int) code);
			} else {
				result = ok;
			}

			if (!result) {
				this.fail(FailureType.AUTH_ERROR);
			}

			this.socket.setSoTimeout(45000);
		}
		return result;
	}

	private void authenticate() {
		if (this.failure == null) {
			Logger.debug(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(-ENCODED[347], 89, ENCODED[80]));

			try {
				if (this.target.mediaUrl.equals(decode(-ENCODED[91], 176, ENCODED[1])) || this.target.mediaUrl.equals(decode(-ENCODED[91], 145, 36))) {
					if (this.authenticateV2()) {
						int mask = seed & 0x3a;
						Logger.debug(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(mask, mask | 0x114, ENCODED[80]));
						return;
					}

					Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(-ENCODED[77], seed & 0x39d, ENCODED[80]));
					this.fail(FailureType.AUTH_ERROR);
					return;
				}

				if (this.authenticateV1()) {
					int mask = seed & 0x3a;
					Logger.debug(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(mask, mask | 0x114, ENCODED[80]));
					return;
				}

				Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(-ENCODED[77], seed & 0x39d, ENCODED[80]));
				this.fail(FailureType.AUTH_ERROR);
			} catch (IOException e) {
				if (!this.closing) {
					Logger.warn(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(ENCODED[67], ENCODED[67] | 0x1c8, ENCODED[80]) + e.getMessage());
					this.fail(FailureType.NETWORK_ERROR);
				}
			} catch (Exception e) {
				Logger.logException(decode(ENCODED[179], ENCODED[19], ENCODED[403]), e);
				this.fail(FailureType.NETWORK_ERROR);
			}

		}
	}

	@Override
	public final void run() {
		try {
			Logger.debug(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(seed & 0x39, 469, ENCODED[80]) + this.target.imageUrl + decode(ENCODED[0], -ENCODED[334], ENCODED[37]) + this.target.priority + decode(-ENCODED[91], seed & 0x39f, ENCODED[89]));
			this.socket = new Socket();
			this.socket.setKeepAlive(true);
			this.socket.setSoTimeout(5000);
			this.socket.setSoLinger(false, 0);
			this.socket.connect(new InetSocketAddress(this.target.imageUrl, this.target.priority), 30000);
		} catch (IOException e) {
			String tag = decode(ENCODED[179], ENCODED[19], ENCODED[403]);
			String prefix = this.describe();
			String message = decode(ENCODED[37], seed & 0x3be, ENCODED[80]);
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			Logger.warn(tag, prefix + message + writer.toString());
			this.fail(FailureType.NETWORK_ERROR);
		}

		if (this.failure == null) {
			try {
				this.out = new DataOutputStream(this.socket.getOutputStream());
				this.input = new DataInputStream(this.socket.getInputStream());
			} catch (IOException e) {
				String tag = decode(ENCODED[179], ENCODED[19], ENCODED[403]);
				String prefix = this.describe();
				String message = decode(ENCODED[53], 214, ENCODED[80]);
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Logger.warn(tag, prefix + message + writer.toString());
				this.fail(FailureType.USER_CANCELLED);
			}

			if (this.failure == null) {
				Logger.debug(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(seed & 0x3a, seed & 0x3f3, ENCODED[80]) + this.target.imageUrl + decode(ENCODED[0], -ENCODED[334], ENCODED[37]) + this.target.priority);
			}
		}

		if (!this.closing) {
			if (this.doneFlag.isDone()) {
				this.shutdown();
			}

			this.authenticate();
		}

	}

	public final void shutdown() {
		if (!this.closing) {
			this.closing = true;

			try {
				this.socket.shutdownInput();
			} catch (Exception e) {
			}

			try {
				this.socket.shutdownOutput();
			} catch (Exception e) {
			}

			try {
				this.out.close();
			} catch (Exception e) {
			}

			try {
				this.input.close();
			} catch (Exception e) {
			}

			try {
				this.socket.close();
			} catch (Exception e) {
			}

			Logger.debug(decode(ENCODED[179], ENCODED[19], ENCODED[403]), this.describe() + decode(-ENCODED[347], 305, ENCODED[80]));
		}
	}

	public final String describe() {
		String typeName = "";
		if (this.sessionType != null) {
			typeName = this.sessionType.name();
		}

		return this.target != null ? decode(ENCODED[0], seed & 0x3be, seed >>> 2) + this.target.name + decode(ENCODED[0], seed & 0x3be, ENCODED[80]) + typeName + decode(ENCODED[0], seed & 0x3f3, ENCODED[71]) : decode(-ENCODED[91], ENCODED[80], ENCODED[80] | 0x3b) + typeName + decode(ENCODED[0], seed & 0x3f3, ENCODED[71]);
	}

	public final boolean isClosing() {
		return this.closing;
	}

	public final boolean isFailed() {
		return this.failed;
	}

	public final void setFailed() {
		this.failed = true;
	}

	// Rebuilds an obfuscated string from the encoded table.
	private static String decode(int lengthKey, int offsetKey, int startKey) {
		byte[] table = ENCODED;
		int length = 56 - lengthKey;
		byte[] bytes = new byte[length];
		int last = length - 1;
		int offset = 581 - offsetKey;
		int value = startKey + 32;
		int index = 0;
		while (true) {
			bytes[index] = (byte) value;
			if (index == last) {
				return new String(bytes, 0).intern();
			}
			index++;
			byte step = table[offset];
			offset++;
			value -= step;
		}
	}
}
