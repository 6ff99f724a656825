package mqstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQDataException;
import com.ibm.mq.headers.pcf.MQCFSF;
import com.ibm.mq.headers.pcf.PCFMessage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's command server: takes the PCF commands put to SYSTEM.ADMIN.COMMAND.QUEUE and
 * puts the replies on the reply-to queue, as a queue manager's command server does.
 */
class CommandServer {
    private final QueueManagerStub qm;

    CommandServer(QueueManagerStub qm) {
        this.qm = qm;
    }

    void execute(byte[] descriptor, byte[] message, ByteOrder order) throws IOException {
        ByteBuffer md = ByteBuffer.wrap(descriptor).order(order);
        String replyTo = Session.text(md, 100, 48);
        Queue replyQueue = qm.queues.get(replyTo);
        List<PCFMessage> replies;
        PCFMessage request;
        try {
            request = new PCFMessage(new DataInputStream(new ByteArrayInputStream(message)));
            replies = answer(request);
        } catch (MQDataException ex) {
            return;
        }
        if (Session.TRACE) {
            System.err.println("stub command " + request.getCommand() + " -> " + replies.size() + " records, reason " + replies.get(0).getReason());
        }
        if (replyQueue == null) {
            return;
        }
        int report = md.getInt(8);
        for (PCFMessage reply : replies) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            reply.write(new DataOutputStream(bytes), MQConstants.MQENC_NATIVE, 1208);
            byte[] replyDescriptor = descriptor.clone();
            ByteBuffer r = ByteBuffer.wrap(replyDescriptor).order(order);
            r.putInt(12, MQConstants.MQMT_REPLY);
            Session.putText(r, 32, MQConstants.MQFMT_ADMIN, 8);
            byte[] msgId = (report & MQConstants.MQRO_PASS_MSG_ID) != 0 ? Arrays.copyOfRange(descriptor, 48, 72) : qm.newId();
            byte[] correlId = (report & MQConstants.MQRO_PASS_CORREL_ID) != 0 ? Arrays.copyOfRange(descriptor, 72, 96)
                    : Arrays.copyOfRange(descriptor, 48, 72);
            Session.putBytes(r, 48, msgId);
            Session.putBytes(r, 72, correlId);
            qm.put(replyQueue, new Queue.Message(replyDescriptor, bytes.toByteArray(), System.currentTimeMillis()));
        }
    }

    /** The reply records for one command; the last one carries MQCFC_LAST. */
    List<PCFMessage> answer(PCFMessage request) throws MQDataException {
        List<PCFMessage> records = records(request);
        // A z/OS queue manager follows its item records with a summary record. This stub instead
        // ends a successful response set on an item record, and only a failed record gets the
        // summary type.
        if (qm.qmgr.getInt("platform") == MQConstants.MQPL_ZOS) {
            // z/OS answers with extended responses, one item per object, each naming its set and
            // the queue manager it comes from
            byte[] responseId = qm.newId();
            for (PCFMessage record : records) {
                record.getHeader().setType(record.getCompCode() == 0 ? MQConstants.MQCFT_XR_ITEM : MQConstants.MQCFT_XR_SUMMARY);
                record.addParameter(MQConstants.MQBACF_RESPONSE_ID, responseId);
                record.addParameter(MQConstants.MQCACF_RESPONSE_Q_MGR_NAME, qm.name);
            }
        }
        for (int i = 0; i < records.size(); i++) {
            records.get(i).getHeader().setMsgSeqNumber(i + 1);
        }
        records.get(records.size() - 1).getHeader().setControl(MQConstants.MQCFC_LAST);
        return records;
    }

    List<PCFMessage> records(PCFMessage request) throws MQDataException {
        List<PCFMessage> records = new ArrayList<>();
        JSONObject q = qm.qmgr;
        switch (request.getCommand()) {
            case MQConstants.MQCMD_INQUIRE_Q_MGR: {
                PCFMessage r = record(request);
                r.addParameter(MQConstants.MQCA_Q_MGR_NAME, qm.name);
                r.addParameter(MQConstants.MQIA_PLATFORM, q.getInt("platform"));
                r.addParameter(MQConstants.MQIA_COMMAND_LEVEL, q.optInt("command_level", MQConstants.MQCMDL_LEVEL_940));
                // The coded character set is fixed at 1208 here, whatever the definitions hold,
                // whereas a queue manager reports its own setting.
                r.addParameter(MQConstants.MQIA_CODED_CHAR_SET_ID, 1208);
                r.addParameter(MQConstants.MQCA_VERSION, q.optString("version"));
                r.addParameter(MQConstants.MQIA_MAX_PRIORITY, q.optInt("max_priority", 9));
                r.addParameter(MQConstants.MQCA_DEAD_LETTER_Q_NAME, q.optString("dead_letter_queue"));
                r.addParameter(MQConstants.MQCA_REPOSITORY_NAME, q.optString("repository_name"));
                r.addParameter(MQConstants.MQCA_REPOSITORY_NAMELIST, q.optString("repository_namelist"));
                r.addParameter(MQConstants.MQCA_QSG_NAME, q.optString("qsg_name"));
                records.add(r);
                break;
            }
            case MQConstants.MQCMD_INQUIRE_QSG: {
                JSONObject qsg = q.optJSONObject("qsg");
                if (qsg == null) {
                    return failure(request, MQConstants.MQRCCF_COMMAND_FAILED);
                }
                PCFMessage r = record(request);
                r.addParameter(MQConstants.MQCA_QSG_NAME, q.optString("qsg_name"));
                r.addParameter(MQConstants.MQIACF_DB2_CONN_STATUS, qsg.getInt("db2_connect_status"));
                r.addParameter(MQConstants.MQCACF_DB2_NAME, qsg.getString("db2_name"));
                r.addParameter(MQConstants.MQIACF_Q_MGR_NUMBER, qsg.getInt("qmgr_number"));
                records.add(r);
                break;
            }
            case MQConstants.MQCMD_INQUIRE_Q_MGR_STATUS: {
                PCFMessage r = record(request);
                r.addParameter(MQConstants.MQCA_Q_MGR_NAME, qm.name);
                // The status is always running here, whereas a queue manager reports its actual
                // state.
                r.addParameter(MQConstants.MQIACF_Q_MGR_STATUS, MQConstants.MQQMSTA_RUNNING);
                r.addParameter(MQConstants.MQIACF_CONNECTION_COUNT, qm.sessions.size());
                records.add(r);
                break;
            }
            case MQConstants.MQCMD_INQUIRE_CONNECTION:
                for (Session session : qm.sessions) {
                    PCFMessage r = record(request);
                    r.addParameter(MQConstants.MQBACF_CONNECTION_ID, session.connectionId);
                    r.addParameter(MQConstants.MQCACH_CHANNEL_NAME, session.channel);
                    records.add(r);
                }
                break;
            case MQConstants.MQCMD_INQUIRE_CHANNEL_NAMES: {
                List<String> names = new ArrayList<>();
                for (JSONObject channel : qm.objects("channels")) {
                    if (matches(request.getStringParameterValue(MQConstants.MQCACH_CHANNEL_NAME), channel.getString("name"))) {
                        names.add(channel.getString("name"));
                    }
                }
                if (names.isEmpty()) {
                    return failure(request, MQConstants.MQRCCF_CHANNEL_NOT_FOUND);
                }
                PCFMessage r = record(request);
                r.addParameter(MQConstants.MQCACH_CHANNEL_NAMES, names.toArray(new String[0]));
                records.add(r);
                break;
            }
            case MQConstants.MQCMD_INQUIRE_CHANNEL_STATUS: {
                String pattern = request.getStringParameterValue(MQConstants.MQCACH_CHANNEL_NAME);
                boolean known = false;
                for (JSONObject channel : qm.objects("channels")) {
                    if (!matches(pattern, channel.getString("name"))) {
                        continue;
                    }
                    known = true;
                    JSONArray instances = channel.optJSONArray("instances");
                    for (int i = 0; instances != null && i < instances.length(); i++) {
                        JSONObject instance = instances.getJSONObject(i);
                        PCFMessage r = record(request);
                        r.addParameter(MQConstants.MQCACH_CHANNEL_NAME, channel.getString("name"));
                        r.addParameter(MQConstants.MQIACH_CHANNEL_TYPE, channel.getInt("type"));
                        r.addParameter(MQConstants.MQIACH_CHANNEL_STATUS, instance.getInt("status"));
                        r.addParameter(MQConstants.MQIACH_MSGS, instance.getInt("messages"));
                        r.addParameter(MQConstants.MQIACH_BYTES_SENT, instance.getInt("bytes_sent"));
                        r.addParameter(MQConstants.MQIACH_BYTES_RCVD, instance.getInt("bytes_received"));
                        r.addParameter(MQConstants.MQIACH_BUFFERS_SENT, instance.getInt("buffers_sent"));
                        r.addParameter(MQConstants.MQIACH_BUFFERS_RCVD, instance.getInt("buffers_received"));
                        r.addParameter(MQConstants.MQCACH_LAST_MSG_DATE, instance.getString("last_message_date"));
                        r.addParameter(MQConstants.MQCACH_LAST_MSG_TIME, instance.getString("last_message_time"));
                        if (instance.has("sharing_conversations")) {
                            r.addParameter(MQConstants.MQIACH_CURRENT_SHARING_CONVS, instance.getInt("sharing_conversations"));
                        }
                        if (requested(request, MQConstants.MQIACH_CHANNEL_INSTANCE_ATTRS, MQConstants.MQCACH_MCA_JOB_NAME)) {
                            r.addParameter(MQConstants.MQCACH_MCA_JOB_NAME, instance.getString("job_name"));
                        }
                        records.add(r);
                    }
                }
                if (records.isEmpty()) {
                    return failure(request, known || pattern.endsWith("*") ? MQConstants.MQRCCF_CHL_STATUS_NOT_FOUND : MQConstants.MQRCCF_CHANNEL_NOT_FOUND);
                }
                break;
            }
            case MQConstants.MQCMD_INQUIRE_LISTENER_STATUS:
                for (JSONObject listener : qm.objects("listeners")) {
                    PCFMessage r = record(request);
                    r.addParameter(MQConstants.MQCACH_LISTENER_NAME, listener.getString("name"));
                    r.addParameter(MQConstants.MQIACH_LISTENER_STATUS, listener.getInt("status"));
                    r.addParameter(MQConstants.MQCACH_IP_ADDRESS, listener.getString("ip"));
                    r.addParameter(MQConstants.MQIACH_PORT, listener.getInt("port"));
                    r.addParameter(MQConstants.MQIACH_XMIT_PROTOCOL_TYPE, listener.getInt("protocol"));
                    records.add(r);
                }
                if (records.isEmpty()) {
                    return failure(request, MQConstants.MQRCCF_NONE_FOUND);
                }
                break;
            case MQConstants.MQCMD_INQUIRE_CHANNEL_INIT: {
                // The channel initiator's own record comes first, then one per listener
                PCFMessage summary = record(request);
                summary.addParameter(MQConstants.MQIACF_CHINIT_STATUS, MQConstants.MQSVC_STATUS_RUNNING);
                records.add(summary);
                for (JSONObject listener : qm.objects("listeners")) {
                    PCFMessage r = record(request);
                    r.addParameter(MQConstants.MQCACH_IP_ADDRESS, listener.getString("ip"));
                    r.addParameter(MQConstants.MQIACH_PORT_NUMBER, listener.getInt("port"));
                    r.addParameter(MQConstants.MQIACH_XMIT_PROTOCOL_TYPE, listener.getInt("protocol"));
                    r.addParameter(MQConstants.MQIACH_LISTENER_STATUS, listener.getInt("status"));
                    records.add(r);
                }
                break;
            }
            case MQConstants.MQCMD_INQUIRE_Q_NAMES: {
                List<String> names = new ArrayList<>();
                boolean shared = request.getParameter(MQConstants.MQIA_QSG_DISP) != null
                        && request.getIntParameterValue(MQConstants.MQIA_QSG_DISP) == MQConstants.MQQSGD_SHARED;
                for (JSONObject queue : qm.objects("queues")) {
                    if (matches(request.getStringParameterValue(MQConstants.MQCA_Q_NAME), queue.getString("name"))
                            && typeCode(queue) == request.getIntParameterValue(MQConstants.MQIA_Q_TYPE)
                            && shared == (queue.optInt("qsg_disposition", MQConstants.MQQSGD_Q_MGR) == MQConstants.MQQSGD_SHARED)) {
                        names.add(queue.getString("name"));
                    }
                }
                PCFMessage r = record(request);
                r.addParameter(MQConstants.MQCACF_Q_NAMES, names.toArray(new String[0]));
                records.add(r);
                break;
            }
            case MQConstants.MQCMD_INQUIRE_Q:
                for (JSONObject queue : qm.objects("queues")) {
                    if (matches(request.getStringParameterValue(MQConstants.MQCA_Q_NAME), queue.getString("name"))
                            && (request.getParameter(MQConstants.MQIA_Q_TYPE) == null || typeCode(queue) == request.getIntParameterValue(MQConstants.MQIA_Q_TYPE))
                            && passesFilter(request, queue)) {
                        records.add(queueRecord(request, queue));
                    }
                }
                if (records.isEmpty()) {
                    return failure(request, MQConstants.MQRC_UNKNOWN_OBJECT_NAME);
                }
                break;
            case MQConstants.MQCMD_INQUIRE_Q_STATUS: {
                Queue queue = qm.queues.get(request.getStringParameterValue(MQConstants.MQCA_Q_NAME));
                if (queue == null) {
                    return failure(request, MQConstants.MQRC_UNKNOWN_OBJECT_NAME);
                }
                records.add(statusRecord(request, queue));
                break;
            }
            case MQConstants.MQCMD_RESET_Q_STATS: {
                Queue queue = qm.queues.get(request.getStringParameterValue(MQConstants.MQCA_Q_NAME));
                if (queue == null) {
                    return failure(request, MQConstants.MQRC_UNKNOWN_OBJECT_NAME);
                }
                PCFMessage r = record(request);
                synchronized (queue) {
                    long now = System.currentTimeMillis();
                    r.addParameter(MQConstants.MQCA_Q_NAME, queue.name);
                    r.addParameter(MQConstants.MQIA_MSG_ENQ_COUNT, queue.enqueued);
                    r.addParameter(MQConstants.MQIA_MSG_DEQ_COUNT, queue.dequeued);
                    // The high depth reported here is the current depth at the time of the reset,
                    // not the peak since the last reset that a queue manager reports.
                    r.addParameter(MQConstants.MQIA_HIGH_Q_DEPTH, queue.messages.size());
                    r.addParameter(MQConstants.MQIA_TIME_SINCE_RESET, (int) ((now - queue.resetTime) / 1000));
                    queue.enqueued = 0;
                    queue.dequeued = 0;
                    queue.resetTime = now;
                }
                records.add(r);
                break;
            }
            case MQConstants.MQCMD_INQUIRE_CLUSTER_Q_MGR: {
                JSONArray clusters = q.optJSONArray("clusters");
                // Only the stub's own queue manager is reported, once per cluster in its
                // definitions, whereas a queue manager also lists the other cluster members it
                // knows.
                for (int i = 0; clusters != null && i < clusters.length()
                        && matches(request.getStringParameterValue(MQConstants.MQCA_CLUSTER_Q_MGR_NAME), qm.name); i++) {
                    PCFMessage r = record(request);
                    r.addParameter(MQConstants.MQCA_CLUSTER_Q_MGR_NAME, qm.name);
                    r.addParameter(MQConstants.MQCA_CLUSTER_NAME, clusters.getString(i));
                    records.add(r);
                }
                if (records.isEmpty()) {
                    return failure(request, MQConstants.MQRC_UNKNOWN_OBJECT_NAME);
                }
                break;
            }
            case MQConstants.MQCMD_INQUIRE_NAMELIST:
                for (JSONObject namelist : qm.objects("namelists")) {
                    if (matches(request.getStringParameterValue(MQConstants.MQCA_NAMELIST_NAME), namelist.getString("name"))) {
                        PCFMessage r = record(request);
                        r.addParameter(MQConstants.MQCA_NAMELIST_NAME, namelist.getString("name"));
                        r.addParameter(MQConstants.MQCA_NAMES, namelist.getJSONArray("names").toList().toArray(new String[0]));
                        records.add(r);
                    }
                }
                if (records.isEmpty()) {
                    return failure(request, MQConstants.MQRC_UNKNOWN_OBJECT_NAME);
                }
                break;
            case MQConstants.MQCMD_INQUIRE_STG_CLASS:
                for (JSONObject storageClass : qm.objects("storage_classes")) {
                    PCFMessage r = record(request);
                    r.addParameter(MQConstants.MQCA_STORAGE_CLASS, storageClass.getString("name"));
                    r.addParameter(MQConstants.MQCA_XCF_GROUP_NAME, storageClass.optString("xcf_group_name"));
                    r.addParameter(MQConstants.MQCA_XCF_MEMBER_NAME, storageClass.optString("xcf_member_name"));
                    records.add(r);
                }
                if (records.isEmpty()) {
                    return failure(request, MQConstants.MQRCCF_NONE_FOUND);
                }
                break;
            default:
                return failure(request, MQConstants.MQRCCF_COMMAND_FAILED);
        }
        return records;
    }

    PCFMessage queueRecord(PCFMessage request, JSONObject queue) throws MQDataException {
        PCFMessage r = record(request);
        r.addParameter(MQConstants.MQCA_Q_NAME, queue.getString("name"));
        r.addParameter(MQConstants.MQIA_Q_TYPE, typeCode(queue));
        int[] attributes = request.getParameter(MQConstants.MQIACF_Q_ATTRS) == null ? new int[0]
                : request.getIntListParameterValue(MQConstants.MQIACF_Q_ATTRS);
        // An attribute list that holds MQIACF_ALL yields only the name and type here, and any
        // attribute missing from this switch is silently left out. A queue manager returns every
        // attribute for MQIACF_ALL.
        for (int attribute : attributes) {
            switch (attribute) {
                case MQConstants.MQIA_INHIBIT_GET:
                    r.addParameter(attribute, queue.optInt("inhibit_get"));
                    break;
                case MQConstants.MQIA_INHIBIT_PUT:
                    r.addParameter(attribute, queue.optInt("inhibit_put"));
                    break;
                case MQConstants.MQIA_MAX_Q_DEPTH:
                    r.addParameter(attribute, queue.optInt("max_depth", 5000));
                    break;
                case MQConstants.MQIA_Q_DEPTH_HIGH_LIMIT:
                    r.addParameter(attribute, queue.optInt("depth_high_limit", 80));
                    break;
                case MQConstants.MQIA_Q_DEPTH_LOW_LIMIT:
                    r.addParameter(attribute, queue.optInt("depth_low_limit", 20));
                    break;
                case MQConstants.MQIA_QSG_DISP:
                    r.addParameter(attribute, queue.optInt("qsg_disposition", MQConstants.MQQSGD_Q_MGR));
                    break;
                case MQConstants.MQCA_BASE_Q_NAME:
                    r.addParameter(attribute, queue.optString("base_queue"));
                    break;
                case MQConstants.MQCA_CLUSTER_NAME:
                    r.addParameter(attribute, queue.optString("cluster"));
                    break;
                case MQConstants.MQCA_CLUSTER_NAMELIST:
                    r.addParameter(attribute, queue.optString("cluster_namelist"));
                    break;
                case MQConstants.MQCA_REMOTE_Q_NAME:
                    r.addParameter(attribute, queue.optString("remote_queue"));
                    break;
                case MQConstants.MQCA_REMOTE_Q_MGR_NAME:
                    r.addParameter(attribute, queue.optString("remote_queue_manager"));
                    break;
                case MQConstants.MQCA_STORAGE_CLASS:
                    r.addParameter(attribute, queue.optString("storage_class"));
                    break;
                default:
                    break;
            }
        }
        return r;
    }

    PCFMessage statusRecord(PCFMessage request, Queue queue) {
        PCFMessage r = record(request);
        JSONObject definition = queue.definition;
        synchronized (queue) {
            long now = System.currentTimeMillis();
            r.addParameter(MQConstants.MQCA_Q_NAME, queue.name);
            r.addParameter(MQConstants.MQIA_CURRENT_Q_DEPTH, queue.messages.size());
            r.addParameter(MQConstants.MQIACF_OLDEST_MSG_AGE, queue.messages.isEmpty() ? -1 : (int) ((now - queue.messages.getFirst().putTime) / 1000));
            // The uncommitted count is a fixed value from the definitions, not counted from open
            // units of work as a queue manager does.
            r.addParameter(MQConstants.MQIACF_UNCOMMITTED_MSGS, definition.optInt("uncommitted_messages"));
            r.addParameter(MQConstants.MQCACF_LAST_GET_DATE, date(queue.lastGet, "yyyy-MM-dd"));
            r.addParameter(MQConstants.MQCACF_LAST_GET_TIME, date(queue.lastGet, "HH.mm.ss"));
            r.addParameter(MQConstants.MQCACF_LAST_PUT_DATE, date(queue.lastPut, "yyyy-MM-dd"));
            r.addParameter(MQConstants.MQCACF_LAST_PUT_TIME, date(queue.lastPut, "HH.mm.ss"));
            JSONArray indicators = definition.optJSONArray("queue_time_indicators");
            r.addParameter(MQConstants.MQIACF_Q_TIME_INDICATOR, indicators == null ? new int[] {-1, -1}
                    : new int[] {indicators.getInt(0), indicators.getInt(1)});
            r.addParameter(MQConstants.MQIA_MONITORING_Q, definition.optInt("monitoring", MQConstants.MQMON_OFF));
            r.addParameter(MQConstants.MQIA_OPEN_INPUT_COUNT, queue.openInput);
            r.addParameter(MQConstants.MQIA_OPEN_OUTPUT_COUNT, queue.openOutput);
        }
        return r;
    }

    static String date(long time, String pattern) {
        return time == 0 ? "" : DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(time));
    }

    static int typeCode(JSONObject queue) {
        switch (queue.getString("type")) {
            case "model":
                return MQConstants.MQQT_MODEL;
            case "alias":
                return MQConstants.MQQT_ALIAS;
            case "remote":
                return MQConstants.MQQT_REMOTE;
            case "cluster":
                return MQConstants.MQQT_CLUSTER;
            default:
                return MQConstants.MQQT_LOCAL;
        }
    }

    /** A string filter parameter (MQCFSF) with the EQUAL operator, as the IMS queue inquiry sends. */
    static boolean passesFilter(PCFMessage request, JSONObject queue) {
        // Only a storage-class filter with the equal operator can pass here, and any other string
        // filter drops every queue. A queue manager also filters on other attributes and with
        // other operators, such as less-than or LIKE.
        Enumeration<?> parameters = request.getParameters();
        while (parameters.hasMoreElements()) {
            Object parameter = parameters.nextElement();
            if (parameter instanceof MQCFSF) {
                MQCFSF filter = (MQCFSF) parameter;
                String value = filter.getParameter() == MQConstants.MQCA_STORAGE_CLASS ? queue.optString("storage_class", null) : null;
                if (value == null || filter.getOperator() != MQConstants.MQCFOP_EQUAL || !value.equals(filter.getFilterValue().trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether an attribute list parameter of the request names the attribute. */
    static boolean requested(PCFMessage request, int list, int attribute) throws MQDataException {
        if (request.getParameter(list) == null) {
            return false;
        }
        for (int value : request.getIntListParameterValue(list)) {
            if (value == attribute || value == MQConstants.MQIACF_ALL) {
                return true;
            }
        }
        return false;
    }

    /** A generic name ends in "*"; anything else is matched exactly. */
    static boolean matches(String pattern, String name) {
        pattern = pattern.trim();
        return pattern.endsWith("*") ? name.startsWith(pattern.substring(0, pattern.length() - 1)) : name.equals(pattern);
    }

    static PCFMessage record(PCFMessage request) {
        return new PCFMessage(MQConstants.MQCFT_RESPONSE, request.getCommand(), 1, false);
    }

    /** The single record of a command that failed with the reason given. */
    static List<PCFMessage> failure(PCFMessage request, int reason) {
        PCFMessage response = record(request);
        response.getHeader().setCompCode(MQConstants.MQCC_FAILED);
        response.getHeader().setReason(reason);
        List<PCFMessage> records = new ArrayList<>();
        records.add(response);
        return records;
    }
}
