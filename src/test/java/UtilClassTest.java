import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilClassTest
{
	@Test
	public void decodesJsonEscapes()
	{
		assertEquals("a\"\\/\b\f\n\r\tё", UtilClass.JSONDecode("a\\\"\\\\\\/\\b\\f\\n\\r\\t\\u0451"));
	}
}
