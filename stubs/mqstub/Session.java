/*
 * Answers one client socket for the queue manager stub. run reads each transmission segment and
 * keeps its header in tsh, so that reply and send can echo it back under a new type. handle then
 * dispatches on the segment type, and the per-connection handles map is released into the shared
 * Queue counts when the connection closes.
 */
package mqstub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.ibm.mq.constants.MQConstants;

import org.json.JSONObject;

/**
 * One client connection to the queue manager stand-in: reads the transmission segments the IBM
 * MQ client sends over its socket and answers each as a queue manager's server-connection channel
 * would.
 */
class Session implements Runnable {
    /** The highest protocol level the stand-in agrees to; the client accepts it. */
    static final int FAP_LEVEL = 11;
    static final boolean TRACE = System.getenv("MQSTUB_TRACE") != null;

    final QueueManagerStub qm;
    final Socket socket;
    DataInputStream in;
    OutputStream out;

    // Header of the segment being answered
    byte[] tsh;
    int base;
    ByteOrder order;
    String channel = "";
    boolean refused;
    final byte[] connectionId = new byte[24];
    final Map<Integer, Handle> handles = new HashMap<>();
    int nextHandle = 1;

    /** An object the client opened: a queue, or the queue manager when queue is null. */
    static class Handle {
        Queue queue;
        int options;
    }

    Session(QueueManagerStub qm, Socket socket) {
        this.qm = qm;
        this.socket = socket;
    }

    public void run() {
        try {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                int length = ByteBuffer.wrap(head).getInt(4);
                byte[] seg = new byte[length];
                System.arraycopy(head, 0, seg, 0, 8);
                in.readFully(seg, 8, length - 8);
                boolean multiplexed = seg[3] == 'M';
                base = multiplexed ? 8 : 0;
                int headerLength = 28 + base;
                tsh = new byte[headerLength];
                System.arraycopy(seg, 0, tsh, 0, headerLength);
                order = seg[base + 8] == 2 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
                int type = seg[base + 9] & 0xff;
                ByteBuffer body = ByteBuffer.wrap(seg, headerLength, length - headerLength).slice().order(order);
                if (TRACE) {
                    System.err.println("stub <- type " + type + " length " + length + " " + hex(seg));
                }
                if (!handle(type, body)) {
                    break;
                }
            }
        } catch (IOException ex) {
            // the client went away
        } finally {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ex) {
            // already closed
        }
        qm.sessions.remove(this);
        for (Handle handle : handles.values()) {
            release(handle);
        }
        handles.clear();
    }

    boolean handle(int type, ByteBuffer body) throws IOException {
        switch (type) {
            case 1: // INITIAL_DATA
                return initialData(body);
            case 8: // USERID_DATA: answered once the authentication data has come
                return true;
            case 10: // CONAUTH_INFO
                return authenticate(body);
            case 9: // HEARTBEAT
                send(9, copy(body));
                return true;
            case 5: // STATUS_DATA
            case 12: // SOCKET_ACTION
                return false;
            case 0x81: // MQCONN
                return connect(body);
            case 0x83: // MQOPEN
                return open(body);
            case 0x84: // MQCLOSE
                return closeObject(body);
            case 0x89: // MQINQ
                return inquire(body);
            case 0x82: // MQDISC
                reply(0x92, 0, 0, 0, payload(body));
                return false;
            case 0x86: // MQPUT
                return put(body);
            case 0x85: // MQGET
                return get(body);
            // Commit and backout are always answered as successful, and no unit of work is kept. A
            // real queue manager commits or backs out the messages put and got under syncpoint.
            case 0x8a: // MQCMIT
            case 0x8b: // MQBACK
                reply(type + 0x10, 0, 0, 0, new byte[0]);
                return true;
            case 0x8c: // SPI: the query of verbs, and the open the client makes through it
                return spi(body);
            default:
                System.err.println("stub: segment type " + type + " not handled");
                return false;
        }
    }

    boolean initialData(ByteBuffer body) throws IOException {
        byte[] id = copy(body);
        channel = text(body, 24, 20);
        int level = Math.min(id[4] & 0xff, FAP_LEVEL);
        int size = level < 9 ? 102 : level < 11 ? 208 : 240;
        byte[] reply = new byte[size];
        System.arraycopy(id, 0, reply, 0, Math.min(size, id.length));
        ByteBuffer r = ByteBuffer.wrap(reply).order(order);
        reply[4] = (byte) level;
        putText(r, 48, qm.name, 48);
        r.putInt(96, 300);
        if (size >= 132) {
            r.putInt(128, 1);
        }
        send(1, reply);
        return true;
    }

    boolean authenticate(ByteBuffer body) throws IOException {
        int userLength = body.getInt(16);
        int passwordLength = body.getInt(20);
        String cspUser = text(body, 32, userLength);
        String password = text(body, 32 + userLength, passwordLength);
        boolean accepted = password.equals(qm.users.optString(cspUser, null));
        // A refused user is told so at MQCONN, as a queue manager checking connection authority does;
        // a STATUS_DATA segment with status 0 lets the client go on
        refused = !accepted;
        ByteBuffer status = ByteBuffer.allocate(12).order(order);
        status.putInt(0, 12);
        send(5, status.array());
        return true;
    }

    boolean connect(ByteBuffer body) throws IOException {
        System.arraycopy(qm.newId(), 0, connectionId, 0, 24);
        String requested = text(body, 16, 48);
        byte[] conn = payload(body);
        // The stand-in refuses an unknown channel or user at MQCONN, with the reason the client
        // reports for each
        if (!qm.isServerChannel(channel)) {
            reply(0x91, MQConstants.MQCC_FAILED, MQConstants.MQRC_UNKNOWN_CHANNEL_NAME, 0, conn);
            return true;
        }
        if (refused) {
            reply(0x91, MQConstants.MQCC_FAILED, MQConstants.MQRC_NOT_AUTHORIZED, 0, conn);
            return true;
        }
        if (!requested.isEmpty() && !requested.equals(qm.name)) {
            reply(0x91, MQConstants.MQCC_FAILED, MQConstants.MQRC_Q_MGR_NAME_ERROR, 0, conn);
            return true;
        }
        putText(ByteBuffer.wrap(conn), 0, qm.name, 48);
        reply(0x91, 0, 0, 0, conn);
        return true;
    }

    boolean open(ByteBuffer body) throws IOException {
        byte[] data = payload(body);
        ByteBuffer od = ByteBuffer.wrap(data).order(order);
        int size = odSize(od);
        int hobj = openObject(od, od.getInt(size));
        // The queue manager's defaults for the open: persistence, put response, read ahead
        if (data.length >= size + 4 + 28) {
            od.putInt(size + 4 + 12, 0);
            od.putInt(size + 4 + 16, 1);
            od.putInt(size + 4 + 20, 0);
        }
        reply(0x93, hobj < 0 ? MQConstants.MQCC_FAILED : MQConstants.MQCC_OK, hobj < 0 ? -hobj : 0, Math.max(hobj, 0), data);
        return true;
    }

    /** SPI open: the same open, its options in an LPOO structure ahead of the object descriptor. */
    boolean spiOpen(byte[] data) throws IOException {
        ByteBuffer r = ByteBuffer.wrap(data).order(order);
        // SPI header (12), SPOU (12), then SPOI becomes SPOO with the LPOO and the descriptor
        putText(r, 24, "SPOO", 4);
        int lpoo = 36;
        ByteBuffer od = ByteBuffer.wrap(data, lpoo + 32, data.length - lpoo - 32).slice().order(order);
        int hobj = openObject(od, r.getInt(lpoo + 8));
        r.putInt(lpoo + 16, 0);
        r.putInt(lpoo + 20, 1);
        r.putInt(lpoo + 24, 0);
        r.putInt(lpoo + 28, 0);
        reply(0x9c, hobj < 0 ? MQConstants.MQCC_FAILED : MQConstants.MQCC_OK, hobj < 0 ? -hobj : 0, Math.max(hobj, 0), data);
        return true;
    }

    static int odSize(ByteBuffer od) {
        int version = od.getInt(4);
        return version == 1 ? 168 : version == 2 ? 200 : version == 3 ? 336 : 400;
    }

    /** Opens the object the descriptor names; returns its handle, or the reason negated. */
    int openObject(ByteBuffer od, int options) {
        Handle handle = new Handle();
        // The open options are kept only for the input and output counts. Exclusive input is not
        // enforced and no authority is checked, where a real queue manager refuses a second
        // exclusive open with MQRC_OBJECT_IN_USE and an unauthorised open with
        // MQRC_NOT_AUTHORIZED.
        handle.options = options;
        if (od.getInt(8) == MQConstants.MQOT_Q) {
            String name = text(od, 12, 48);
            JSONObject definition = qm.queueDefinition(name);
            if (definition == null) {
                return -MQConstants.MQRC_UNKNOWN_OBJECT_NAME;
            }
            String type = definition.getString("type");
            if (type.equals("model")) {
                handle.queue = qm.createDynamic(definition, text(od, 108, 48));
                putText(od, 12, handle.queue.name, 48);
            } else if (type.equals("alias")) {
                handle.queue = qm.queues.get(definition.getString("base_queue"));
            } else {
                handle.queue = qm.queues.get(name);
            }
            if (handle.queue == null) {
                return -MQConstants.MQRC_UNKNOWN_OBJECT_NAME;
            }
            countOpen(handle, 1);
            if (odSize(od) >= 336) {
                putText(od, 240, handle.queue.name, 48);
                putText(od, 288, qm.name, 48);
            }
        }
        int hobj = nextHandle++;
        handles.put(hobj, handle);
        return hobj;
    }

    static final int MD_SIZE = 364;

    boolean put(ByteBuffer body) throws IOException {
        int hobj = body.getInt(12);
        Handle handle = handles.get(hobj);
        byte[] data = payload(body);
        ByteBuffer md = ByteBuffer.wrap(data).order(order);
        int pmoSize = md.getInt(MD_SIZE + 4) == 1 ? 128 : md.getInt(MD_SIZE + 4) == 2 ? 152 : 176;
        int pmoOptions = md.getInt(MD_SIZE + 8);
        int messageLength = md.getInt(MD_SIZE + pmoSize);
        byte[] message = new byte[messageLength];
        System.arraycopy(data, MD_SIZE + pmoSize + 4, message, 0, messageLength);
        byte[] descriptor = new byte[MD_SIZE];
        System.arraycopy(data, 0, descriptor, 0, MD_SIZE);
        // A put is accepted whatever the handle was opened for, and the queue's maximum depth and
        // message length are not checked. A real queue manager fails such a put with
        // MQRC_NOT_OPEN_FOR_OUTPUT, MQRC_Q_FULL or MQRC_MSG_TOO_BIG_FOR_Q.
        if (handle == null || handle.queue == null) {
            reply(0x96, MQConstants.MQCC_FAILED, MQConstants.MQRC_HOBJ_ERROR, hobj, new byte[0]);
            return true;
        }
        ByteBuffer d = ByteBuffer.wrap(descriptor).order(order);
        if (isZero(descriptor, 48, 24) || (pmoOptions & MQConstants.MQPMO_NEW_MSG_ID) != 0) {
            putBytes(d, 48, qm.newId());
        }
        if ((pmoOptions & MQConstants.MQPMO_NEW_CORREL_ID) != 0) {
            putBytes(d, 72, qm.newId());
        }
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        putText(d, 304, now.format(DateTimeFormatter.ofPattern("yyyyMMdd")), 8);
        putText(d, 312, now.format(DateTimeFormatter.ofPattern("HHmmssSS")), 8);
        if (handle.queue.name.equals(QueueManagerStub.COMMAND_QUEUE)) {
            qm.commands.execute(descriptor, message, order);
        } else {
            qm.put(handle.queue, new Queue.Message(descriptor, message, System.currentTimeMillis()));
        }
        System.arraycopy(descriptor, 0, data, 0, MD_SIZE);
        reply(0x96, 0, 0, hobj, Arrays.copyOf(data, MD_SIZE + pmoSize));
        return true;
    }

    boolean get(ByteBuffer body) throws IOException {
        int hobj = body.getInt(12);
        Handle handle = handles.get(hobj);
        byte[] data = payload(body);
        ByteBuffer md = ByteBuffer.wrap(data).order(order);
        int gmoOptions = md.getInt(MD_SIZE + 8);
        int wait = md.getInt(MD_SIZE + 12);
        int match = md.getInt(MD_SIZE + 4) >= 2 ? md.getInt(MD_SIZE + 72) : MQConstants.MQMO_MATCH_MSG_ID | MQConstants.MQMO_MATCH_CORREL_ID;
        int gmoSize = md.getInt(MD_SIZE + 4) == 1 ? 72 : md.getInt(MD_SIZE + 4) == 2 ? 80 : md.getInt(MD_SIZE + 4) == 3 ? 100 : 112;
        int bufferLength = md.getInt(MD_SIZE + gmoSize);
        byte[] msgId = (match & MQConstants.MQMO_MATCH_MSG_ID) != 0 && !isZero(data, 48, 24) ? Arrays.copyOfRange(data, 48, 72) : null;
        byte[] correlId = (match & MQConstants.MQMO_MATCH_CORREL_ID) != 0 && !isZero(data, 72, 24) ? Arrays.copyOfRange(data, 72, 96) : null;
        if (handle == null || handle.queue == null) {
            reply(0x95, MQConstants.MQCC_FAILED, MQConstants.MQRC_HOBJ_ERROR, hobj, Arrays.copyOf(data, MD_SIZE + gmoSize + 4));
            return true;
        }
        // MQGMO_WAIT is the only get option read, so browse and syncpoint options are ignored and
        // every successful get removes the message at once. A real queue manager leaves a browsed
        // message on the queue.
        long deadline = System.currentTimeMillis() + ((gmoOptions & MQConstants.MQGMO_WAIT) != 0 ? (wait < 0 ? Long.MAX_VALUE / 2 : wait) : 0);
        Queue.Message found = qm.get(handle.queue, msgId, correlId, deadline);
        if (found == null) {
            reply(0x95, MQConstants.MQCC_FAILED, MQConstants.MQRC_NO_MSG_AVAILABLE, hobj, Arrays.copyOf(data, MD_SIZE + gmoSize + 4));
            return true;
        }
        // A message longer than the buffer comes back cut short with MQCC_OK and is gone from the
        // queue. A real queue manager fails with MQRC_TRUNCATED_MSG_FAILED and keeps the message,
        // unless MQGMO_ACCEPT_TRUNCATED_MSG is set, which gives a warning instead.
        int length = Math.min(bufferLength, found.data.length);
        byte[] r = new byte[MD_SIZE + gmoSize + 4 + length];
        System.arraycopy(data, 0, r, 0, MD_SIZE + gmoSize);
        if (found.descriptor.length == MD_SIZE) {
            System.arraycopy(found.descriptor, 0, r, 0, MD_SIZE);
        }
        ByteBuffer.wrap(r).order(order).putInt(MD_SIZE + gmoSize, found.data.length);
        System.arraycopy(found.data, 0, r, MD_SIZE + gmoSize + 4, length);
        reply(0x95, 0, 0, hobj, r);
        return true;
    }

    static boolean isZero(byte[] a, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (a[i] != 0) {
                return false;
            }
        }
        return true;
    }

    static void putBytes(ByteBuffer b, int offset, byte[] value) {
        for (int i = 0; i < value.length; i++) {
            b.put(offset + i, value[i]);
        }
    }

    boolean closeObject(ByteBuffer body) throws IOException {
        int hobj = body.getInt(12);
        Handle handle = handles.remove(hobj);
        if (handle == null) {
            reply(0x94, MQConstants.MQCC_FAILED, MQConstants.MQRC_HOBJ_ERROR, hobj, payload(body));
            return true;
        }
        release(handle);
        reply(0x94, 0, 0, 0, payload(body));
        return true;
    }

    void release(Handle handle) {
        if (handle.queue != null) {
            countOpen(handle, -1);
            if (handle.queue.definition.optBoolean("dynamic")) {
                qm.queues.remove(handle.queue.name);
            }
        }
    }

    /** Adds to or takes from the queue's open input and output handle counts. */
    static void countOpen(Handle handle, int change) {
        synchronized (handle.queue) {
            if ((handle.options & (MQConstants.MQOO_INPUT_AS_Q_DEF | MQConstants.MQOO_INPUT_SHARED | MQConstants.MQOO_INPUT_EXCLUSIVE)) != 0) {
                handle.queue.openInput += change;
            }
            if ((handle.options & MQConstants.MQOO_OUTPUT) != 0) {
                handle.queue.openOutput += change;
            }
        }
    }

    boolean inquire(ByteBuffer body) throws IOException {
        Handle handle = handles.get(body.getInt(12));
        ByteBuffer request = ByteBuffer.wrap(payload(body)).order(order);
        int selectorCount = request.getInt(0);
        int intCount = request.getInt(4);
        int charLength = request.getInt(8);
        ByteBuffer r = ByteBuffer.allocate(12 + selectorCount * 4 + intCount * 4 + charLength).order(order);
        r.putInt(selectorCount).putInt(intCount).putInt(charLength);
        int[] selectors = new int[selectorCount];
        for (int i = 0; i < selectorCount; i++) {
            selectors[i] = request.getInt(12 + i * 4);
            r.putInt(selectors[i]);
        }
        int ints = r.position();
        int chars = ints + intCount * 4;
        for (int selector : selectors) {
            if (selector < MQConstants.MQIA_LAST) {
                r.putInt(ints, handle == null ? 0 : intAttribute(handle, selector));
                ints += 4;
            } else {
                int length = Math.min(48, r.capacity() - chars);
                putText(r, chars, handle == null ? "" : charAttribute(handle, selector), length);
                chars += length;
            }
        }
        reply(0x99, handle == null ? MQConstants.MQCC_FAILED : MQConstants.MQCC_OK,
                handle == null ? MQConstants.MQRC_HOBJ_ERROR : MQConstants.MQRC_NONE, body.getInt(12), r.array());
        return true;
    }

    boolean spi(ByteBuffer body) throws IOException {
        if (body.getInt(16) == 12) {
            return spiOpen(payload(body));
        }
        ByteBuffer r = ByteBuffer.allocate(12 + 12 + 16).order(order);
        r.putInt(body.getInt(16)).putInt(body.getInt(20)).putInt(40);
        r.put("SPQU".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(12);
        r.put("SPQO".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(16).putInt(0);
        reply(0x9c, 0, 0, 0, r.array());
        return true;
    }

    int intAttribute(Handle handle, int selector) {
        if (handle.queue != null) {
            synchronized (handle.queue) {
                switch (selector) {
                    case MQConstants.MQIA_CURRENT_Q_DEPTH:
                        return handle.queue.messages.size();
                    case MQConstants.MQIA_MAX_Q_DEPTH:
                        return handle.queue.definition.optInt("max_depth", 5000);
                    // The queue type is always reported as local, even for a handle opened through
                    // an alias. A real queue manager reports MQQT_ALIAS for an alias queue.
                    case MQConstants.MQIA_Q_TYPE:
                        return MQConstants.MQQT_LOCAL;
                    default:
                        return 0;
                }
            }
        }
        switch (selector) {
            // The coded character set is a fixed 1208 here. A real queue manager reports its own
            // configured CCSID.
            case MQConstants.MQIA_CODED_CHAR_SET_ID:
                return 1208;
            case MQConstants.MQIA_COMMAND_LEVEL:
                return qm.qmgr.optInt("command_level", MQConstants.MQCMDL_LEVEL_940);
            case MQConstants.MQIA_PLATFORM:
                return qm.qmgr.getInt("platform");
            default:
                return 0;
        }
    }

    String charAttribute(Handle handle, int selector) {
        if (handle.queue != null) {
            return selector == MQConstants.MQCA_Q_NAME ? handle.queue.name : "";
        }
        return selector == MQConstants.MQCA_Q_MGR_NAME ? qm.name
                : selector == MQConstants.MQCA_COMMAND_INPUT_Q_NAME ? QueueManagerStub.COMMAND_QUEUE : "";
    }

    /** The request's data after its API header. */
    static byte[] payload(ByteBuffer body) {
        ByteBuffer b = body.duplicate();
        b.position(16);
        return copy(b);
    }

    /** Answers an MQI verb: the API header with its completion and reason codes, then data. */
    void reply(int type, int compCode, int reason, int hobj, byte[] data) throws IOException {
        // The reply length is always big-endian
        ByteBuffer r = ByteBuffer.allocate(16 + data.length).order(order);
        r.putInt(4, compCode);
        r.putInt(8, reason);
        r.putInt(12, hobj);
        System.arraycopy(data, 0, r.array(), 16, data.length);
        ByteBuffer.wrap(r.array()).putInt(0, tsh.length + 16 + data.length);
        send(type, r.array());
    }

    void send(int type, byte[] body) throws IOException {
        byte[] seg = new byte[tsh.length + body.length];
        System.arraycopy(tsh, 0, seg, 0, tsh.length);
        System.arraycopy(body, 0, seg, tsh.length, body.length);
        ByteBuffer.wrap(seg).putInt(4, seg.length);
        seg[base + 9] = (byte) type;
        seg[base + 10] = 0x30;
        if (TRACE) {
            System.err.println("stub -> type " + type + " length " + seg.length + " " + hex(seg));
        }
        synchronized (this) {
            out.write(seg);
            out.flush();
        }
    }

    static byte[] copy(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        b.duplicate().get(a);
        return a;
    }

    static String text(ByteBuffer b, int offset, int length) {
        byte[] a = new byte[length];
        for (int i = 0; i < length; i++) {
            a[i] = b.get(offset + i);
        }
        return new String(a, StandardCharsets.UTF_8).trim();
    }

    static void putText(ByteBuffer b, int offset, String value, int length) {
        byte[] a = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < length; i++) {
            b.put(offset + i, i < a.length ? a[i] : (byte) ' ');
        }
    }

    static String hex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i % 32 == 0) {
                sb.append(String.format("%n  %04x: ", i));
            }
            sb.append(String.format("%02x", a[i] & 0xff));
            if (i % 4 == 3) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
