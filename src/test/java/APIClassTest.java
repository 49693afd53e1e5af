/*
 * Runs APIClass against VkApiServer, which is started once before all the tests. The tests run in
 * name order because they share the server's and APIClass's state: a searches before any sign-in,
 * b signs in and lists its own audio, c goes from a wrong password through the captcha flow, and
 * d's search relies on the sign-in from c.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class APIClassTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		VkApiServer.main(new String[0]);
	}

	static String names(Vector audios)
	{
		String s = "";
		for (int i = 0; i < audios.size(); i++)
		{
			AudioClass a = (AudioClass) audios.elementAt(i);
			s += a.GetVisibleName() + " " + a.GetGenre() + ";";
		}
		return s;
	}

	@Test
	public void a_searchBeforeSignInReportsAccount() throws Exception
	{
		try
		{
			APIClass.MakeSearch("кино");
			fail();
		}
		catch (Exception e)
		{
			// With no token the server returns its XML error, and APIClass is expected to throw
			// with this message prefix and leave the search results null.
			assertTrue(e.getMessage().startsWith("Некорректный ответ."));
		}
		assertNull(APIClass.GetSearchResults());
	}

	@Test
	public void b_signInThenMyAudio() throws Exception
	{
		// The & and = in the password check that the login fields are URL-encoded; otherwise they
		// would break up the query string that the server parses.
		assertEquals(APIClass.LOGIN_OK, APIClass.MakeLogin("ivan", "p&ss=1", ""));
		APIClass.GetMy();
		// Each name is followed by its genre number, and a track sent without a genre element is
		// expected to give 0.
		assertEquals("Кино - Группа крови (4:45) 17;Queen - Bohemian Rhapsody (5:55) 0;", names(APIClass.GetMyResults()));
	}

	@Test
	public void c_wrongPasswordThenCaptcha() throws Exception
	{
		// The wrong password makes the server require a captcha for this login, so even the right
		// password now gets need_captcha.
		assertEquals(APIClass.LOGIN_FAILED, APIClass.MakeLogin("olga", "wrong", ""));
		assertEquals(APIClass.LOGIN_NEED_CAPTCHA, APIClass.MakeLogin("olga", "secret", ""));
		String first = APIClass.GetCaptchaURL();
		assertTrue(first.startsWith("https://api.vk.com/captcha.php?sid="));
		assertEquals(APIClass.LOGIN_NEED_CAPTCHA, APIClass.MakeLogin("olga", "secret", ""));
		String second = APIClass.GetCaptchaURL();
		assertNotEquals(first, second);
		String sid = second.substring(second.indexOf('=') + 1);
		// The answer is read from the server's captchas map, using the sid taken from the end of
		// the URL.
		assertEquals(APIClass.LOGIN_OK, APIClass.MakeLogin("olga", "secret", VkApiServer.captchas.get(sid)));
	}

	@Test
	public void d_searchFindsCyrillicWithSpace() throws Exception
	{
		// The server lowercases both the query and the artist and title, so mixed case matches,
		// while Cyrillic and the space test the encoding.
		APIClass.MakeSearch("группа КРОВИ");
		assertEquals("Кино - Группа крови (4:45) 17;Кино - Группа крови (live) (6:38) 79;", names(APIClass.GetSearchResults()));
	}
}
