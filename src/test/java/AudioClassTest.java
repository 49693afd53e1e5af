/*
 * Checks the "Artist - Title (m:ss)" display name and the genre names: 17 and 121 give Rock, 0 and
 * 500 give Other.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioClassTest
{
	@Test
	public void showsTrackAndGenre()
	{
		assertEquals("Artist - Title (3:05)", new AudioClass(185, 79, "Title", "Artist", "u").GetVisibleName());
		assertEquals("0:59", UtilClass.DurationToString(59));
		assertEquals("Rock", new AudioClass(1, 17, "t", "a", "u").GetGenreName());
		assertEquals("Rock", new AudioClass(1, 121, "t", "a", "u").GetGenreName());
		assertEquals("Other", new AudioClass(1, 0, "t", "a", "u").GetGenreName());
		assertEquals("Other", new AudioClass(1, 500, "t", "a", "u").GetGenreName());
	}
}
