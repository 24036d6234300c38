/*
 * Stores one queued payment. It is built from a provider and entered field values, persisted to
 * and restored from a byte record through serialize and deserialize, and shown in lists through
 * ThemeProvider. The status byte indexes the name, color and icon tables and decides the kind and
 * the pending, new or completed answers. The creation time doubles as the id. Because deserialize
 * reads fields in exactly the order serialize writes them, any change to one must be mirrored in
 * the other.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageTable implements ThemeProvider {
    /**
     * Transient and set only by the byte-record constructor; serialize does not write it.
     */
    protected transient int storeId;
    public long createdTime;   //timestamp
    public long providerId;
    public long syncId;
    public String[] fieldValues;
    private String[] accountValues;
    private long fromAmount;
    private long toAmount;
    public long attempts;
    public Timestamp startDate;
    public Timestamp endDate;
    public byte status;
    /**
     * Indexed by status; slots not assigned in the static block below stay null, so getStatusName
     * returns null for those statuses.
     */
    public static final String[] statusNames = new String[14];

    static {
        statusNames[0] = Strings.getString(230);
        statusNames[1] = Strings.getString(180);
        statusNames[2] = Strings.getString(284);
        statusNames[4] = Strings.getString(285);
        statusNames[3] = Strings.getString(180);
        statusNames[10] = Strings.getString(232);
        statusNames[5] = Strings.getString(181);
        statusNames[8] = Strings.getString(180);
    }

    public String getStatusName() {
        return statusNames[status];
    }

    public long getId() {
        return createdTime;
    }

    /**
     * Groups the status into one of four kinds.
     * @return 0 for status 0, 1 for statuses 1-3, 8, 11-13, 2 for status 9, otherwise 3
     */
    public int getKind() {
        switch (status) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
            case 8:
            case 11:
            case 12:
            case 13:
                return 1;
            case 9:
                return 2;
            default:
                return 3;
        }
    }

    public ImageTable(Record provider, RecordEntry fields) {
        // Passes fields.modifiedAt as the amount argument.
        this(provider, fields.tags, fields.modifiedAt);
    }

    /**
     * Fills all properties from the given payment data
     */
    public ImageTable(Record provider, String[] fields, long amount) {
        status = 0;
        errorCode = -1;
        createdTime = System.currentTimeMillis();
        endDate = null;
        providerId = provider.getId();
        fieldValues = fields;
        attempts = 0;
        setFromAmount(amount);
        try {
            // A charge calculation failure is replaced by an ArithmeticException carrying
            // localized string 234; the original message is dropped.
            setToAmount(provider.calculateCharge(amount));
        }
        catch (ArithmeticException e) {
            throw new ArithmeticException(Strings.getString(234));
        }

        int n = provider.getSegments().length;
        // Only the first segment's fields are matched against the values, position by position.
        FormField[] tags = provider.getSegments()[0].getItems();
        if (tags != null && fieldValues != null) {
            accountValues = new String[tags.length];
            // Stops at the shorter of the two arrays; null values and positions past the end leave
            // null in accountValues.
            for (int i = 0; i < tags.length && i < fieldValues.length; i++) {
                if (fieldValues[i] == null) {
                    continue;
                }
                // Required fields are passed through an AccountDecoder built from the field's
                // pattern; a pattern it rejects aborts construction with an AppException carrying
                // localized string 238 and the decoder's message.
                if (tags[i].isRequired()) {
                    AccountDecoder masker;
                    try {
                        masker = new AccountDecoder(tags[i].getPattern());
                    } catch (IllegalArgumentException e) {
                        throw new AppException(Strings.getString(238) + ' ' + e.getMessage());
                    }
                    accountValues[i] = masker.decode(fieldValues[i]);
                } else {
                    accountValues[i] = fieldValues[i];
                }
            }
        }
        // Happens when the provider has no fields or no values were given, so such a payment can
        // never be constructed.
        if (accountValues == null) {
            throw new IllegalStateException("Account data for payment is null");
        }
    }

    public ImageTable(int n, byte[] buf) throws IOException {
        storeId = n;
        deserialize(buf);
    }

    /**
     * Unpacks payment from byte array
     * @param buf
     * @throws IOException
     */
    private void deserialize(byte[] buf) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream in = new DataInputStream(bais);
        try {
            status = in.readByte();
            createdTime = in.readLong();
            providerId = in.readLong();
            setFromAmount(in.readLong());
            setToAmount(in.readLong());
            attempts = in.readLong();
            // A count of 0 means no field values, so fieldValues becomes null and accountValues
            // stays null. The count is read as a signed byte, so the written length must stay
            // under 128.
            byte tagCount = in.readByte();
            if (tagCount == 0) {
                fieldValues = null;
            } else {
                fieldValues = new String[tagCount];
                for (int i = 0; i < tagCount; i++) {
                    fieldValues[i] = in.readUTF();
                }
                // Account values follow all field values as a second block of the same length.
                accountValues = new String[tagCount];
                for (int i = 0; i < tagCount; i++) {
                    accountValues[i] = in.readUTF();
                }
            }
            errorCode = in.readShort();
            lastSync = in.readLong();
            comment = in.readUTF();
            memo = in.readUTF();
            if (comment.length() == 0) {
                comment = null;
            }
            if (memo.length() == 0) {
                memo = null;
            }
            startDate = Timestamp.read(in);
            endDate = Timestamp.read(in);
            // A record that ends before this long leaves syncId at 0.
            try {
                syncId = in.readLong();
            } catch (IOException e) {
                // the sync id is optional at the end of the record
            }
        }
        finally {
            StreamUtil.closeQuietly(in);
        }
    }

    public boolean isFailed() {
        // errorCode is -1 after the building constructor, so only a stored or later assigned code
        // of 0 or more marks failure.
        return errorCode >= 0;
    }

    public short errorCode;

    /**
     * Packs payment to byte array
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            out.writeByte(status);
            out.writeLong(createdTime);
            out.writeLong(providerId);
            out.writeLong(getFromAmount());
            out.writeLong(getToAmount());
            out.writeLong(attempts);
            if (fieldValues == null) {
                out.writeByte(0);
            } else {
                // The length goes out as one byte, matching the signed read in deserialize.
                out.writeByte(fieldValues.length);
                for (int i = 0; i < fieldValues.length; i++) {
                    out.writeUTF(fieldValues[i] == null ? "" : fieldValues[i]);
                }
                for (int i = 0; i < fieldValues.length; i++) {
                    out.writeUTF(i < accountValues.length && accountValues[i] != null ? accountValues[i] : "");
                }
            }
            out.writeShort(errorCode);
            out.writeLong(lastSync);
            // Null comment and memo are written as empty strings, which deserialize maps back to
            // null.
            out.writeUTF(comment == null ? "" : comment);
            out.writeUTF(memo == null ? "" : memo);
            Timestamp.write(out, startDate);
            Timestamp.write(out, endDate);
            // Written last, matching the optional read at the end of deserialize.
            out.writeLong(syncId);
        } finally {
            StreamUtil.closeQuietly(out);
        }
        return baos.toByteArray();
    }

    /**
     * Statuses 0-3, 8, 11 and 12 count as pending; 13 is not pending but is completed, and 9 is in
     * neither group.
     */
    public boolean isPending() {
        switch (status) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
            case 11:
            case 12:
                return true;
        }
        return false;
    }
    
    public boolean isNew() {
        switch (status) {
            case 0:
                return true;
        }
        return false;
    }
    
    public boolean isCompleted() {
        switch (status) {
            case 4:
            case 5:
            case 10:
            case 13:
                return true;
        }
        return false;
    }

    /** Sent, not final yet and not already being cancelled. */
    public boolean isCancellable() {
        return isPending() && status != 0 && status != 2;
    }

    public int getColorIndex(boolean f) {
        // Returns an RGB color rather than an index: element 0 of the status row when unfocused,
        // element 1 when focused; for example status 10 gives 0xFF8D8D unfocused and 0xFF1C1C
        // focused.
        return f ? statusColors[status][1] : statusColors[status][0];
    }

    public String getTitle() {
        // Uses the first entered field value as the title.
        return fieldValues[0];
    }

    public javax.microedition.lcdui.Image getIcon(boolean f) {
        return statusIcons == null ? null : statusIcons[status];
    }

    public String[] getLabels() {
        String[] s = new String[2];
        // Any exception inside is swallowed, leaving null in whichever slots were not yet filled.
        try {
            String n;
            // Provider id -1 gets localized string 259 instead of a directory lookup.
            if (providerId == -1) {
                n = Strings.getString(259);
            } else {
                n = JtermitSettings.getInstance().directory.findById(providerId).getTitle();
            }
            s[0] = n;
            s[1] = String.valueOf(FixedDecimal.format(getFromAmount()));
        } catch (Exception e) {
        }
        return s;
    }

    public int getTypeId() {
        return 643;
    }

    public long getFromAmount() {
        return fromAmount;
    }

    public void setFromAmount(long n) {
        this.fromAmount = n;
    }

    public long getToAmount() {
        return toAmount;
    }

    public void setToAmount(long n) {
        this.toAmount = n;
    }

    /**
     * Each pair holds the unfocused color and then the focused color.
     */
    static final int[] plainColors = {0xFFFFFF, 0xFFFFFF};
    static final int[] greenColors = {0x71FF71, 0xFF00};
    static final int[] redColors = {0xFF8D8D, 0xFF1C1C};
    static final int[] orangeColors = {0xFFCC00, 0xEEBB00};

    /**
     * One row per status 0-13, filled by the static block below.
     */
    public static final int[][] statusColors = {
            null, null, null,
            null, null, null,
            null, null, null,
            null, null, null,
            null, null};

    static {
        statusColors[0] = plainColors;
        statusColors[1] = greenColors;
        statusColors[2] = orangeColors;
        statusColors[3] = greenColors;
        statusColors[10] = redColors;
        statusColors[5] = greenColors;
        statusColors[8] = greenColors;
        statusColors[9] = redColors;
        statusColors[4] = orangeColors;
        statusColors[11] = greenColors;
        statusColors[12] = greenColors;
        statusColors[13] = greenColors;
    }

    public static Image[] statusIcons = null;

    static {
        // Any exception is ignored, leaving the remaining icons null.
        try {
            statusIcons = new Image[14];
            // index into the shared status icon set for each status
            final int[] mappings = new int[]{
                    0, 1, 2, 1,
                    3, 4, 0, 0,
                    1, 1, 5, 1,
                    1, 1};
            // Position i is a status and the value is the shared icon used for it, so statuses 1,
            // 3 and 8 all show the same icon.
            for (int i = 0; i < mappings.length; i++) {
                statusIcons[i] = Strings.statusIcons[mappings[i]];
            }
        } catch (Exception e) {
        }
    }

    public long lastSync;
    public String comment;
    public String memo;

    public String[] getAccountValues() {
        return accountValues;
    }
}
