package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class CheckPaymentCommand extends OperationRequest {
    public CheckPaymentCommand(ImageTable imageTable, JtermitSettings settings){
        super(imageTable, null, settings);
    }

    @Override
    public void processBody(ResponseHandler handler, XmlReader reader) {
        // Skips ahead to the payment element. Its id must match the operation being checked;
        // otherwise an IOException is thrown unchecked.
        do {
            reader.advance();
        } while (!StatusHelper.isDone(reader, "payment"));
        long id = Long.parseLong(reader.getAttribute("id"));
        if (operation.getId() != id)
            throw sneakyThrow(new IOException("Wrong operation id in response. Must be " +
                    operation.getId() + " have " + id + " in response data"));
        operation.errorCode = readResultCode(reader);
        int status = Integer.parseInt(reader.getAttribute("status"));
        // Keys are the record's field names containing disp, with empty placeholder values;
        // duplicate names collapse into one key.
        Hashtable result = new Hashtable();
        //getting rec which we are paying for
        Record rec = settings.directory.findById(operation.providerId);
        ChoiceSet dataTabs[] = rec == null ? null : rec.getSegments();
        if (dataTabs!=null)
            for (int i=0;i<dataTabs.length;i++){
                ChoiceSet dataFields = dataTabs[i];
                FormField[] fields = dataFields.getItems();
                if (fields!=null)
                    for (int j=0;j<fields.length;j++){
                        FormField field = fields[j];
                        if (!TextUtils.isNotEmpty(field.getName()))
                            continue;
                        if (field.getName().indexOf("disp")!=-1)
                            result.put(field.getName(),"");
                    }
            }
        // parse extras only if there are display fields
        if (result.size() != 0) {
            // The extras element is read only when such fields exist. Each key's value is then
            // replaced by the extras attribute of the same name when present, and Hashtable
            // rejects null values.
            do {
                reader.advance();
            } while (!StatusHelper.isDone(reader, "extras"));
            Enumeration keys = result.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = reader.getAttribute(key);
                if (value != null)
                    result.put(key, value);
            }
        }
        handler.handleTargetEvent(operation, status, result);
    }

    public String getCollectionTag() {
        return "checkPaymentRequisites";
    }

    public String getLocalizedKey() {
        return "checkPaymentRequisites";
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
