package mqstub;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * A local queue of the stand-in: its definition, the messages it holds and the counts a queue
 * manager keeps for it.
 */
class Queue {
    final String name;
    final JSONObject definition;
    final LinkedList<Message> messages = new LinkedList<>();
    int enqueued;
    int dequeued;
    long resetTime = System.currentTimeMillis();
    long lastPut;
    long lastGet;
    int openInput;
    int openOutput;

    Queue(String name, JSONObject definition) {
        this.name = name;
        this.definition = definition;
    }

    static class Message {
        final byte[] descriptor;
        final byte[] data;
        final long putTime;

        Message(byte[] descriptor, byte[] data, long putTime) {
            this.descriptor = descriptor;
            this.data = data;
            this.putTime = putTime;
        }
    }
}
