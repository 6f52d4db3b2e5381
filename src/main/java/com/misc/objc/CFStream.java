package com.misc.objc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A read/write stream pair over one TCP connection, in the manner of CoreFoundation's
 * CFReadStream/CFWriteStream. Opening connects on a background thread, which then receives
 * into a bounded buffer; CFReadStreamRead takes from that buffer. Events reach the client on
 * the run loop the stream is scheduled on, only while the stream is open and only those in
 * its mask: 1 open completed, 2 bytes available, 4 can accept bytes, 8 error (a failed connect
 * too), 16 end encountered.
 */
public class CFStream {
	private static final int OPEN_COMPLETED = 1;
	private static final int HAS_BYTES_AVAILABLE = 2;
	private static final int CAN_ACCEPT_BYTES = 4;
	private static final int ERROR_OCCURRED = 8;
	private static final int END_ENCOUNTERED = 16;

	// Per-stream state, guarded by the pair's Connection; package access, as the static calls
	// reach it through the subclasses.
	Connection conn;
	int events;
	CFStreamClientCallBack client;
	Object info;
	CFRunLoop loop;
	boolean opened;
	boolean closed;

	CFStream() {
	}

	/** Ties read and write to one TCP connection to address, made when either is opened. */
	public static void CFStreamCreatePairWithSocketToHost(Object allocator, InetSocketAddress address,
			CFReadStream read, CFWriteStream write) {
		Connection c = new Connection(address, read, write);
		read.conn = c;
		write.conn = c;
	}

	public static void CFReadStreamSetClient(CFReadStream stream, int events, CFStreamClientCallBack client,
			Object info) {
		stream.setClient(events, client, info);
	}

	public static void CFWriteStreamSetClient(CFWriteStream stream, int events, CFStreamClientCallBack client,
			Object info) {
		stream.setClient(events, client, info);
	}

	public static void CFReadStreamScheduleWithRunLoop(CFReadStream stream, CFRunLoop loop, String mode) {
		synchronized (stream.conn) {
			stream.loop = loop;
		}
	}

	public static void CFWriteStreamScheduleWithRunLoop(CFWriteStream stream, CFRunLoop loop, String mode) {
		synchronized (stream.conn) {
			stream.loop = loop;
		}
	}

	public static void CFReadStreamOpen(CFReadStream stream) {
		stream.open();
	}

	public static void CFWriteStreamOpen(CFWriteStream stream) {
		stream.open();
	}

	public static int CFReadStreamRead(CFReadStream stream, byte[] buffer, int length) {
		return CFReadStreamRead(stream, buffer, 0, length);
	}

	/**
	 * Copies up to length bytes already received into buffer at offset and returns the count.
	 * Returns 0 at the end of the stream once everything is read, -1 on error or when the
	 * stream is not open. Blocks only if nothing is buffered yet, which a client that reads on
	 * event 2 never meets.
	 */
	public static int CFReadStreamRead(CFReadStream stream, byte[] buffer, int offset, int length) {
		Connection c = stream.conn;
		synchronized (c) {
			while (true) {
				if (!stream.opened || stream.closed) {
					return -1;
				}
				if (c.count > 0) {
					int n = c.take(buffer, offset, length);
					if (c.count > 0 || c.eof) {
						c.signalReader(); // more to read, or the end to report
					}
					return n;
				}
				if (c.error) {
					return -1;
				}
				if (c.eof) {
					return 0;
				}
				try {
					c.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return -1;
				}
			}
		}
	}

	/** Writes length bytes of buffer to the socket (blocking); returns length, or -1 on error. */
	public static int CFWriteStreamWrite(CFWriteStream stream, byte[] buffer, int length) {
		Connection c = stream.conn;
		OutputStream out;
		synchronized (c) {
			if (!stream.canAcceptBytes()) {
				return -1;
			}
			out = c.out;
		}
		// Not under the pair's lock: the receiving thread must keep draining the socket meanwhile.
		try {
			synchronized (out) {
				out.write(buffer, 0, length);
			}
			return length;
		} catch (IOException e) {
			c.fail();
			return -1;
		}
	}

	public static boolean CFWriteStreamCanAcceptBytes(CFWriteStream stream) {
		synchronized (stream.conn) {
			return stream.canAcceptBytes();
		}
	}

	public static void CFReadStreamClose(CFReadStream stream) {
		stream.close();
	}

	public static void CFWriteStreamClose(CFWriteStream stream) {
		stream.close();
	}

	/** Closes the stream if still open and drops its client. */
	public static void CFRelease(CFStream stream) {
		stream.close();
		synchronized (stream.conn) {
			stream.client = null;
			stream.info = null;
			stream.loop = null;
		}
	}

	void setClient(int events, CFStreamClientCallBack client, Object info) {
		synchronized (conn) {
			this.events = events;
			this.client = client;
			this.info = info;
		}
	}

	void open() {
		synchronized (conn) {
			if (opened || closed) {
				return;
			}
			opened = true;
			if (conn.error) {
				post(ERROR_OCCURRED);
			} else if (conn.connected) {
				conn.announceOpen(this);
			} else if (conn.thread == null) {
				conn.thread = new Thread(conn::run, "CFStream " + conn.address);
				conn.thread.setDaemon(true);
				conn.thread.start();
			}
		}
	}

	// Called with the pair's lock held.
	boolean canAcceptBytes() {
		return opened && !closed && conn.connected && !conn.error && !conn.closed;
	}

	/** Ends this stream's events; the socket closes once both streams of the pair are closed. */
	void close() {
		synchronized (conn) {
			if (closed) {
				return;
			}
			closed = true;
			if (conn.read.closed && conn.write.closed) {
				conn.shutdown();
			}
			conn.notifyAll(); // wakes a read blocked on this stream
		}
	}

	/** Queues event for this stream on its run loop. Called with the pair's lock held. */
	void post(int event) {
		if (loop != null) {
			loop.post(() -> deliver(event));
		}
	}

	/** On the run loop: hands event to the client if the stream still wants it. */
	void deliver(int event) {
		CFStreamClientCallBack callback;
		Object context;
		synchronized (conn) {
			if (!opened || closed || client == null || (events & event) == 0) {
				return;
			}
			callback = client;
			context = info;
		}
		callback.excute(this, event, context);
	}

	/**
	 * The TCP connection a pair shares, its receive buffer (buffer[head..head + count)) and
	 * the thread that connects and then receives. Its monitor guards the state of both streams.
	 */
	static class Connection {
		private static final int BUFFER_LIMIT = 256 * 1024; // receiving pauses above this
		private static final int CHUNK_SIZE = 16 * 1024;

		final InetSocketAddress address;
		final CFReadStream read;
		final CFWriteStream write;
		final Socket socket = new Socket();
		Thread thread;
		OutputStream out;
		boolean connected;
		boolean eof;
		boolean error;
		boolean closed;
		boolean endReported;
		boolean readPending; // an event-2 check is queued on the loop

		byte[] buffer = new byte[CHUNK_SIZE];
		int head;
		int count;

		Connection(InetSocketAddress address, CFReadStream read, CFWriteStream write) {
			this.address = address;
			this.read = read;
			this.write = write;
		}

		/** The background thread: connect, announce, then receive until end, error or close. */
		void run() {
			InputStream in;
			try {
				socket.connect(address);
				in = socket.getInputStream();
				synchronized (this) {
					if (closed) {
						return;
					}
					out = socket.getOutputStream();
					connected = true;
					announceOpen(read);
					announceOpen(write);
				}
				byte[] chunk = new byte[CHUNK_SIZE];
				while (true) {
					synchronized (this) {
						while (count >= BUFFER_LIMIT && !closed) {
							wait();
						}
						if (closed) {
							return;
						}
					}
					int n = in.read(chunk);
					synchronized (this) {
						if (closed) {
							return;
						}
						if (n < 0) {
							eof = true;
						} else {
							append(chunk, n);
						}
						signalReader();
						notifyAll();
						if (eof) {
							return;
						}
					}
				}
			} catch (IOException | InterruptedException e) {
				fail();
			}
		}

		/** Events 1 (and 4 for the writer) to an opened stream once connected. Lock held. */
		void announceOpen(CFStream stream) {
			if (!stream.opened) {
				return;
			}
			stream.post(OPEN_COMPLETED);
			if (stream == write) {
				stream.post(CAN_ACCEPT_BYTES);
			} else if (count > 0 || eof) {
				signalReader();
			}
		}

		/**
		 * Queues one check on the reader's loop, unless one is already queued; the check sends
		 * event 2 only if bytes are buffered when it runs, else 16 once at the end. Lock held.
		 */
		void signalReader() {
			if (readPending || read.loop == null) {
				return;
			}
			readPending = true;
			read.loop.post(this::checkReader);
		}

		private void checkReader() {
			int event;
			synchronized (this) {
				readPending = false;
				if (count > 0) {
					event = HAS_BYTES_AVAILABLE;
				} else if (eof && !endReported && read.opened && !read.closed) {
					endReported = true;
					event = END_ENCOUNTERED;
				} else {
					return;
				}
			}
			read.deliver(event);
		}

		/** A failed connect or an IO error: event 8 to both streams, unless closed on purpose. */
		synchronized void fail() {
			if (closed || error) {
				return;
			}
			error = true;
			read.post(ERROR_OCCURRED);
			write.post(ERROR_OCCURRED);
			notifyAll();
		}

		// Lock held.
		void shutdown() {
			closed = true;
			notifyAll();
			try {
				socket.close(); // also ends a connect or read in progress
			} catch (IOException e) {
				// nothing left to do with it
			}
		}

		// Lock held.
		private void append(byte[] src, int n) {
			if (head + count + n > buffer.length) {
				byte[] target = count + n > buffer.length ? new byte[Math.max(buffer.length * 2, count + n)] : buffer;
				System.arraycopy(buffer, head, target, 0, count);
				buffer = target;
				head = 0;
			}
			System.arraycopy(src, 0, buffer, head + count, n);
			count += n;
		}

		// Lock held.
		private int take(byte[] dst, int offset, int length) {
			int n = Math.min(length, count);
			System.arraycopy(buffer, head, dst, offset, n);
			head += n;
			count -= n;
			if (count == 0) {
				head = 0;
			}
			notifyAll(); // room again for the receiving thread
			return n;
		}
	}
}
