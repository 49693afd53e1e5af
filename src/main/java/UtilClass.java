/**
 * Static text helpers: URLEncode percent-encodes the UTF-8 bytes of a string, keeping only ASCII
 * letters, digits and -_.~ (a space gives %20, "ё" gives %D1%91); JSONDecode undoes backslash
 * escapes; DurationToString writes seconds as m:ss, so 185 gives 3:05.
 */
public class UtilClass
{
	private static final String HEX = "0123456789ABCDEF";

	public static String URLEncode(String s) throws Exception
	{
		StringBuffer sb = new StringBuffer();

		byte[] bytes = s.getBytes("UTF-8");

		for(int i=0;i<bytes.length;i++)
		{
			// Masking turns the signed byte into 0..255, so b>>4 and b&15 both index HEX within
			// 0..15.
			int b = bytes[i] & 0xFF;

			if((b>='A' && b<='Z') || (b>='a' && b<='z') || (b>='0' && b<='9') || b=='-' || b=='_' || b=='.' || b=='~')
			{
				sb.append((char)b);
			}
			else
			{
				sb.append('%');
				sb.append(HEX.charAt(b>>4));
				sb.append(HEX.charAt(b&15));
			}
		}

		return sb.toString();
	}

	public static String JSONDecode(String s)
	{
		StringBuffer sb = new StringBuffer();

		for(int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);

			if(c=='\\' && i+1<s.length())
			{
				i++;
				c = s.charAt(i);

				if(c=='b')
				{
					c = '\b';
				}
				else if(c=='f')
				{
					c = '\f';
				}
				else if(c=='n')
				{
					c = '\n';
				}
				else if(c=='r')
				{
					c = '\r';
				}
				else if(c=='t')
				{
					c = '\t';
				}
				else if(c=='u' && i+4<s.length())
				{
					c = (char)Integer.parseInt(s.substring(i+1,i+5),16);
					i += 4;
				}
			}

			sb.append(c);
		}

		return sb.toString();
	}

	public static String DurationToString(int duration)
	{
		int seconds = duration%60;

		return (duration/60)+":"+(seconds<10 ? "0" : "")+seconds;
	}
}
