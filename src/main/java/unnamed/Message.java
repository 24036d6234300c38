package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message from the server for the users of one provider (user id 0: of every provider), shown
 * until its lifetime ends.
 */
public class Message implements Identifiable {
    long id;
    Timestamp startTime;
    /** In seconds. */
    int lifetime;
    long userId;
    String body;

    public long getId() {
        return id;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public int getLifetime() {
        return lifetime;
    }

    /** The provider id, 0 for all. */
    public long getUserId() {
        return userId;
    }

    public String getBody() {
        return body;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeLong(id);
        Timestamp.write(out, startTime);
        out.writeInt(lifetime);
        out.writeLong(userId);
        out.writeUTF(body);
    }

    public static Message read(DataInputStream in) throws IOException {
        Message msg = new Message();
        msg.id = in.readLong();
        msg.startTime = Timestamp.read(in);
        msg.lifetime = in.readInt();
        msg.userId = in.readLong();
        msg.body = in.readUTF();
        return msg;
    }
}
