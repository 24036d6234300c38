package unnamed;

/**
 * Ошибка с подробным текстовым описанием. В отличие от {@link AppException}
 * позволяет в дополнение к сообщению об ошибке приаттачить подробный текст.
 *
 */
public class DetailedText extends AppException {

    public DetailedText(String iDetails) {
        super(iDetails);
    }

    /**
     * Puts two localized strings, each on its own line, above the base formatted message.
     */
    public String formatMessage() {
        StringBuffer sb = new StringBuffer();
        sb.append(Strings.getString(248));
        sb.append('\n');
        sb.append(Strings.getString(250));
        sb.append('\n');
        sb.append(super.formatMessage());
        return sb.toString();
    }

}
