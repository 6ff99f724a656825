package mqstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.headers.MQDataException;
import com.ibm.mq.headers.pcf.PCFMessage;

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
        if (replyQueue == null) {
            return;
        }
        int report = md.getInt(8);
        for (int i = 0; i < replies.size(); i++) {
            PCFMessage reply = replies.get(i);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            reply.write(new DataOutputStream(bytes));
            byte[] replyDescriptor = descriptor.clone();
            ByteBuffer r = ByteBuffer.wrap(replyDescriptor).order(order);
            r.putInt(12, CMQC.MQMT_REPLY);
            Session.putText(r, 32, CMQC.MQFMT_ADMIN, 8);
            byte[] msgId = (report & CMQC.MQRO_PASS_MSG_ID) != 0 ? java.util.Arrays.copyOfRange(descriptor, 48, 72) : qm.newId();
            byte[] correlId = (report & CMQC.MQRO_PASS_CORREL_ID) != 0 ? java.util.Arrays.copyOfRange(descriptor, 72, 96)
                    : java.util.Arrays.copyOfRange(descriptor, 48, 72);
            Session.putBytes(r, 48, msgId);
            Session.putBytes(r, 72, correlId);
            qm.put(replyQueue, new Queue.Message(replyDescriptor, bytes.toByteArray(), System.currentTimeMillis()));
        }
    }

    /** The reply records for one command; the last one carries MQCFC_LAST. */
    List<PCFMessage> answer(PCFMessage request) {
        List<PCFMessage> records = new ArrayList<>();
        System.err.println("stub command " + request);
        records.add(response(request, 0, CMQCFC.MQRCCF_COMMAND_FAILED));
        return records;
    }

    static PCFMessage response(PCFMessage request, int compCode, int reason) {
        PCFMessage response = new PCFMessage(CMQCFC.MQCFT_RESPONSE, request.getCommand(), 1, true);
        response.getHeader().setCompCode(compCode == 0 && reason != 0 ? 2 : compCode);
        response.getHeader().setReason(reason);
        return response;
    }
}
