package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MaskedTextField extends NumberField {

	private DynamicMask mask;
	private char[] template; // characters of the mask template
	
	public MaskedTextField(String label, String txt, String maskTemplate)
	{
		try
		{
			mask = new DynamicMask(maskTemplate);
		}
		catch (Exception ex)
		{
			throw new AppException(Strings.getString(0xee) + '\n' + ex.getMessage());
		}
		template = mask.getTemplate();
		text = new StringBuffer(template.length);

		if (txt != null && txt.length() > 0)
		{
			if (mask.matches(txt))
			{
				text = mask.formatValue(txt);
			}
			else
				throw new IllegalArgumentException("Value " + txt + " doesn't match maskTemplate " + maskTemplate);
		}
		else
		{
			for (int i = text.length(); i < template.length; i++)
			{
				char ch = template[i];
				if (ch >= '\u2000')
				{
					ch = '\u0000'; // indicate it is empty
				}
				text.append(ch);
			}
		}

		setLabel(label == null ? "" : label);
		textLength = text.length();
		active = true;

		// Set the index of the first & last non-constant parts of the template
		firstSlot = template.length;
		for (int i = 0; i < template.length; i++)
		{
			char ch = template[i];
			if (ch >= '\u2000' && firstSlot > i)
				firstSlot = i;
			if (ch >= '\u2000' && slotEnd < i)
				slotEnd = i;
		}
		slotEnd++; // last non-constant part end plus one
       
        inputMode = 26;
	}

	private String describeTemplate()
	{
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < mask.getParts().length; j++)
		{
			Token token = mask.getParts()[j];
			if (token.getKind() == 1) // mask pattern part
			{
				MaskPattern mp = (MaskPattern)token;
				
				sb.append('<');

				if ("\\\\d".equals(mp.getDynamicValue()))
				{
					sb.append(Strings.getString(242));
				}
				else
				{
					sb.append(Strings.getString(241));
				}

				sb.append(Strings.getString(243)).append(' ');

				if (mp.getStart() != mp.getEnd())
				{
					sb.append(Strings.getString(246)).append(' ').append(
							mp.getStart()).append(' ').append(Strings.getString(244))
							.append(' ');

					sb.append(mp.getEnd()).append(' ').append(Strings.getString(245));
				}
				else
				{
					sb.append(mp.getEnd()).append(' ');
					if (mp.getEnd() >= 5)
					{
						sb.append(Strings.getString(245));
					}
					else
						sb.append(Strings.getString(247));
				}
				sb.append('>');
			}
			else
				sb.append(token.getText());
		}

		return sb.toString();
	}


	protected void typeChar(char ch)
	{
		if (cursor >= textLength)
		{
			return; // we are at the end
		}

		int pos = cursor;
		if (text.charAt(cursor) != '\u0000')
		{
			// scan for first free position after 'cursor'
			int j = cursor + 1;
			boolean freePosition = false;
			int tpos = cursor;
			while (j < textLength)
			{
				char tmplCh = template[j];
				if (tmplCh >= '\u2000'
						&& DynamicMask.charsMatch(text.charAt(tpos), tmplCh) || tmplCh < '\u2000')
				{
					char txtCh = text.charAt(j);
					if (txtCh != '\u0000')
					{
						if (tmplCh >= '\u2000')
						{
							tpos = j;
						}
						j++;
					}
					else
					{
						freePosition = true;
						break;
					}
				}
				else
					break; // the text does not match the template
			}

			if (!freePosition)
			{
				return; // not allow to add the character if there is no
						// free space
								   
			}

			// shift text from slot to slot up to the free position
			while (j > cursor)
			{
				int tfrom = j - 1;
				while (template[tfrom] < '\u2000')
					tfrom--;
				text.setCharAt(j, text.charAt(tfrom));
				j = tfrom;
			}
			pos = j;
		}
    	text.setCharAt(pos, ch);

		skipLiterals(cursor + 1);
	}

	protected void skipLiterals(int destCursor)
	{
		int cur = destCursor;
		while (cur < template.length && template[cur] < '\u2000')
			cur++; // skip "constant" literals
		
		super.skipLiterals(cur);
	}

	protected void moveToNextSlot() {
		int cur = cursor + 1;
		while (cur < template.length && template[cur] < '\u2000')
			cur++; // skip "constant" fields
		
		skipLiterals(cur);
	}

	protected void moveLeft()
	{
		skipLiterals(findPrevSlot());
	}

	private int findPrevSlot()
	{
		int cur = cursor - 1;

		boolean prevSlot = false;
		while (cur >= firstSlot && template[cur] < '\u2000')
			cur--;

		if (cur >= firstSlot && template[cur] >= '\u2000')
		{
			prevSlot = true;
		}

		return prevSlot ? cur : cursor;
	}

	protected boolean deleteBackward()
	{
		if (cursor > firstSlot)
		{
			
			int cur = cursor - 1;
			while (cur >= firstSlot && '\u2000' > template[cur])
				cur--;

			if (text.charAt(cur) != '\u0000')
			{
				int j = cur + 1;
				int tpos = cur;
				while (j < textLength
						&& ('\u2000' <= template[j]
								&& DynamicMask.charsMatch(text.charAt(j), template[tpos]) || template[j] < '\u2000'))
				{
					if ('\u2000' <= template[j]
							&& DynamicMask.charsMatch(text.charAt(j), template[tpos]))
					{
						tpos = j;
					}
					j++;
				}

				// shift text from slot to slot
				int k = cur;
				while (k < j - 1)
				{
					int to = k + 1;
					while (to < template.length && template[to] < '\u2000')
						to++;
					if (to >= j)
						break; // the last char
					text.setCharAt(k, text.charAt(to));
					k = to;
				}
				text.setCharAt(k, '\u0000');
			}

			skipLiterals(cur);
			return true;
		}
		else
			return false;
	}

	/**
	 * @return Returns the text with filled placeholders.
	 * @throws ValidationException
	 *             if some placeholders are not filled or template pattern does
	 *             not match.
	 */
	public String getValidatedValue() throws ValidationException
	{
		String str = getRawValue();

		if (str.length() < mask.getMinLength() || str.length() > mask.getMaxLength()
				|| !mask.matches(str))
		{
			String templ = describeTemplate();
			
			throw createValidationException(Strings.getString(0xc0) + '\n' + templ);
        }
		return str;
	}

	public String getRawValue() { 

		StringBuffer result = new StringBuffer(textLength);
		for (int i = 0; i < template.length; i++)
		{
			char ch = text.charAt(i);
			if (ch != '\u0000')
			{
				result.append(ch);
			}
		}

		return result.toString();
	}

	protected void paintText(Graphics g, Font fnt) {
		char[] str = text.toString().toCharArray();
		
		int x = 2;
		int cursorX = x;
		for (int i = 0; i < str.length; i++)
		{
			char ch;
			if (str[i] == '\u0000')
			{
				ch = ' ';
			}
			else
				ch = str[i];

			g.drawChar(ch, x, this.posY + textOffsetY, Graphics.TOP | Graphics.LEFT);
			x += fnt.charWidth(ch);
			if (closing && cursor > i)
			{
				cursorX += fnt.charWidth(ch);
			}
		}
		
		if (closing) {
			paintCursor(g, fnt, cursorX);
		}
	}

	protected void replaceSlot(char[] allowedChars)
	{
		int pos = findPrevSlot();
		text.setCharAt(pos, allowedChars[selectedIndex]);
	}

	protected int getInputType()
	{
		int pos = cursor < template.length ? cursor : findPrevSlot();
		char tch = template[pos];
		int kindOfText = 0; // default input type
		if ((tch & '\u4000') == '\u4000')
		{
			kindOfText = 2;
		}
		else if ((tch & '\u8000') == '\u8000')
		{
			kindOfText = 26;
		}

		return kindOfText;
	}
	
	public void setText(String value) {
		super.setText(value);
		for (int i = text.length(); i < template.length; i++) {
			text.append('\u0000');
		}
	}

}
