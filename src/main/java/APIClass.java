/*
 * Talks to a remote HTTP API through one shared static session. MakeLogin trades a login and
 * password for an access token, following redirects and recording a captcha challenge when the
 * server asks for one. MakeSearch and GetMy then send that stored token to fetch audio lists as
 * XML and turn each entry into an AudioClass. Each list call replaces its cached Vector, read
 * through GetSearchResults or GetMyResults, only when it succeeds. Callers must log in first,
 * because the list requests send whatever token is stored, and it is empty until a login succeeds.
 */
import com.alsutton.xmlparser.objectmodel.Node;
import com.alsutton.xmlparser.objectmodel.TreeBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class APIClass
{
	/**
	 * MakeLogin returns one of these codes; LOGIN_NEED_CAPTCHA means GetCaptchaURL now holds an
	 * image to show, and the next MakeLogin call should pass the typed answer as captchaKey.
	 */
	public static final int LOGIN_OK = 0;
	public static final int LOGIN_NEED_CAPTCHA = 1;
	public static final int LOGIN_FAILED = 2;

	/**
	 * Set only by a successful MakeLogin and sent as-is by MakeSearch and GetMy.
	 */
	private static String accessToken = "";

	/**
	 * Captcha id from the last need_captcha reply; MakeLogin sends it back with the user's key on
	 * the next attempt.
	 */
	private static String captchaSid = "";
	private static String captchaUrl = "";

	/**
	 * Both stay null until the first successful MakeSearch or GetMy, and a failed call leaves the
	 * previous list in place.
	 */
	private static Vector searchResults = null;
	private static Vector myResults = null;

	public static String GetCaptchaURL()
	{
		return captchaUrl;
	}

	public static Vector GetSearchResults()
	{
		return searchResults;
	}

	public static Vector GetMyResults()
	{
		return myResults;
	}

	/**
	 * captchaKey must not be null because it is compared with equals; pass an empty string when
	 * there is no captcha to answer.
	 */
	public static int MakeLogin(String login,String password,String captchaKey) throws Exception
	{
		int result = APIClass.LOGIN_FAILED;

		boolean finish = false;
		boolean failed = false;

		Exception errorException = null;

		String url = "https://oauth.vk.com/token?grant_type=password&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&scope=13451&username="+UtilClass.URLEncode(login)+"&password="+UtilClass.URLEncode(password);

		// Captcha parameters are added only when a sid is stored and a key is given, so a first
		// attempt, with an empty sid, never sends them.
		if(!captchaSid.equals("") && !captchaKey.equals(""))
		{
			url = url + "&captcha_sid="+UtilClass.URLEncode(captchaSid)+"&captcha_key="+UtilClass.URLEncode(captchaKey);
		}

		// Cleared before the request, so a stored captcha is sent with at most one attempt unless
		// the reply sets it again.
		captchaSid = "";
		captchaUrl = "";

		// Follow redirects until a final answer or an error is received
		while(finish==false && failed==false)
		{
			HttpConnection connection = null;
			InputStream dis = null;
			InputStreamReader disr = null;

			try
			{
				connection = (HttpConnection) Connector.open(url);

				connection.setRequestMethod(HttpConnection.GET);
				connection.setRequestProperty("User-Agent","VKMusic");

				dis = connection.openInputStream();
				disr = new InputStreamReader(dis);

				StringBuffer sb = new StringBuffer();

				// A 401 body is read as well, so the error JSON it carries can be checked for
				// need_captcha below.
				if(connection.getResponseCode() == HttpConnection.HTTP_OK || connection.getResponseCode() == HttpConnection.HTTP_UNAUTHORIZED)
				{
					int readedChars = 0;

					char[] readedBuffer = new char[256*1024];

					while((readedChars = disr.read(readedBuffer,0,readedBuffer.length))!=-1)
					{
						sb.append(readedBuffer,0,readedChars);
					}

					String response = sb.toString();

					// The token is found by plain string search, not a JSON parser: 16 is the
					// length of "access_token":" including its quotes, so the value runs from
					// tokenStart+16 to the next quote. If the key is missing, tokenStart is -1 and
					// the tokenEnd search starts at 15, but the check below still rejects the
					// result.
					int tokenStart = response.indexOf("\"access_token\":\"");
					int tokenEnd = response.indexOf("\"",tokenStart+16);

					if(tokenStart!=-1 && tokenEnd!=-1)
					{
						finish = true;
						result = LOGIN_OK;

						accessToken = UtilClass.JSONDecode(response.substring(tokenStart+16,tokenEnd));
					}
					else
					{
						int errorCaptchaNeed = response.indexOf("\"error\":\"need_captcha\"");

						if(errorCaptchaNeed!=-1)
						{
							// 15 is the length of "captcha_sid":" and also of "captcha_img":", so
							// the same offset arithmetic is used for both values.
							int sidStart = response.indexOf("\"captcha_sid\":\"");
							int sidEnd = response.indexOf("\"",sidStart+15);

							if(sidStart!=-1 && sidEnd!=-1)
							{
								// The sid is kept even when no image is found and the result is
								// LOGIN_FAILED, so a later call with a key would still send it.
								captchaSid = UtilClass.JSONDecode(response.substring(sidStart+15,sidEnd));

								int imgStart = response.indexOf("\"captcha_img\":\"");
								int imgEnd = response.indexOf("\"",imgStart+15);

								if(imgStart!=-1 && imgEnd!=-1)
								{
									finish = true;
									result = LOGIN_NEED_CAPTCHA;

									captchaUrl = UtilClass.JSONDecode(response.substring(imgStart+15,imgEnd));
								}
								else
								{
									finish = true;
									result = LOGIN_FAILED;
								}
							}
							else
							{
								finish = true;
								result = LOGIN_FAILED;
							}
						}
						else
						{
							finish = true;
							result = LOGIN_FAILED;
						}
					}
				}
				else if(connection.getResponseCode() != HttpConnection.HTTP_MOVED_PERM && connection.getResponseCode() != HttpConnection.HTTP_SEE_OTHER && connection.getResponseCode() != HttpConnection.HTTP_MOVED_TEMP)
				{
					// Any status other than 200, 401 or the three redirect codes ends the loop
					// with an exception carrying the status code and message.
					failed = true;
					errorException = new Exception(connection.getResponseCode()+" "+connection.getResponseMessage());
				}
				else
				{
					// On a redirect, the next loop pass requests the Location header value.
					url = connection.getHeaderField("Location");
				}
			}
			catch(Exception e)
			{
				failed = true;
				errorException = e;
			}
			finally
			{
				// Each close has its own try, so one failing, or a reference still null after an
				// early error, does not skip the others; errors here are dropped.
				try
				{
					disr.close();
				}
				catch(Exception e)
				{

				}

				try
				{
					dis.close();
				}
				catch(Exception e)
				{

				}

				try
				{
					connection.close();
				}
				catch(Exception e)
				{

				}
			}
		}

		// A stored exception is rethrown only after the loop, once the failing pass has closed its
		// connection.
		if(errorException != null)
		{
			throw errorException;
		}
		else
		{
			return result;
		}
	}

	/**
	 * The request asks for at most 50 items. The method throws on network errors, XML parse
	 * errors, or a root element other than response.
	 */
	public static void MakeSearch(String q) throws Exception
	{
		Vector audios = null;

		Exception errorException = null;

		HttpConnection connection = null;
		InputStream dis = null;
		InputStreamReader disr = null;

		try
		{
			connection = (HttpConnection) Connector.open("https://api.vk.com/method/audio.search.xml?q="+UtilClass.URLEncode(q)+"&auto_complete=1&sort=2&count=50&access_token="+UtilClass.URLEncode(accessToken));

			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("User-Agent","VKMusic");

			// The body is decoded as UTF-8, and TreeBuilder builds the whole reply into a Node
			// tree before any element is examined.
			dis = connection.openDataInputStream();
			disr = new InputStreamReader(dis,"utf-8");

			TreeBuilder tb = new TreeBuilder();
			Node xmltree = tb.createTree(disr);

			audios = new Vector();

			// A root other than response is treated as an error; the thrown message tells the user
			// to check that the account is verified and linked to an e-mail address and a phone
			// number.
			if(xmltree.getName().equals("response")==true)
			{
				if(xmltree.children != null)
				{
					// Only children named audio are converted; other elements are skipped.
					for(int i=0;i<xmltree.children.size();i++)
					{
						Node audioNode = (Node)xmltree.children.elementAt(i);

						if(audioNode.getName().equals("audio")==true)
						{
							int audioDuration = 0;
							int audioGenre = 0;

							String audioTitle = "";
							String audioArtist = "";
							String audioURL = "";

							if(audioNode.children!=null)
							{
								for(int j=0;j<audioNode.children.size();j++)
								{
									Node audioParam = (Node)audioNode.children.elementAt(j);

									if(audioParam.getName().equals("artist")==true)
									{
										audioArtist = audioParam.getText();
									}
									else if(audioParam.getName().equals("title")==true)
									{
										audioTitle = audioParam.getText();
									}
									else if(audioParam.getName().equals("duration")==true)
									{
										// An unparsable duration stays 0, which gets the entry
										// dropped below; an unparsable genre just stays 0.
										try
										{
											audioDuration = Integer.parseInt(audioParam.getText());
										}
										catch(Exception e)
										{

										}
									}
									else if(audioParam.getName().equals("url")==true)
									{
										audioURL = audioParam.getText();
									}
									else if(audioParam.getName().equals("genre")==true)
									{
										try
										{
											audioGenre = Integer.parseInt(audioParam.getText());
										}
										catch(Exception e)
										{

										}
									}
								}
							}

							// An entry is kept only with a nonzero duration and a non-empty title,
							// artist and URL; for example, an item whose duration text is "abc" is
							// dropped.
							if(audioDuration!=0 && audioTitle.equals("")==false && audioArtist.equals("")==false && audioURL.equals("")==false)
							{
								audios.addElement(new AudioClass(audioDuration,audioGenre,audioTitle,audioArtist,audioURL));
							}
						}
					}
				}
			}
			else
			{
				throw new Exception("Некорректный ответ. Проверьте, что ваш аккаунт ВКонтакте верифицирован и привязан к e-mail и номеру телефона.");
			}
		}
		catch(Exception e)
		{
			errorException = e;
		}
		finally
		{
			try
			{
				disr.close();
			}
			catch(Exception e)
			{

			}

			try
			{
				dis.close();
			}
			catch(Exception e)
			{

			}

			try
			{
				connection.close();
			}
			catch(Exception e)
			{

			}
		}

		if(errorException != null)
		{
			throw errorException;
		}
		else
		{
			// The cached list is replaced only on success, never with a partial list.
			searchResults = audios;
		}
	}

	/**
	 * Parses the user's own list, with at most 500 items requested, using the same rules as
	 * MakeSearch, and stores it in myResults.
	 */
	public static void GetMy() throws Exception
	{
		Vector audios = null;

		Exception errorException = null;

		HttpConnection connection = null;
		InputStream dis = null;
		InputStreamReader disr = null;

		try
		{
			// Sends the stored token, which is empty if no login has succeeded yet.
			connection = (HttpConnection) Connector.open("https://api.vk.com/method/audio.get.xml?count=500&access_token="+UtilClass.URLEncode(accessToken));

			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("User-Agent","VKMusic");

			dis = connection.openDataInputStream();
			disr = new InputStreamReader(dis,"utf-8");

			TreeBuilder tb = new TreeBuilder();
			Node xmltree = tb.createTree(disr);

			audios = new Vector();

			if(xmltree.getName().equals("response")==true)
			{
				if(xmltree.children != null)
				{
					for(int i=0;i<xmltree.children.size();i++)
					{
						Node audioNode = (Node)xmltree.children.elementAt(i);

						if(audioNode.getName().equals("audio")==true)
						{
							int audioDuration = 0;
							int audioGenre = 0;

							String audioTitle = "";
							String audioArtist = "";
							String audioURL = "";

							if(audioNode.children!=null)
							{
								for(int j=0;j<audioNode.children.size();j++)
								{
									Node audioParam = (Node)audioNode.children.elementAt(j);

									if(audioParam.getName().equals("artist")==true)
									{
										audioArtist = audioParam.getText();
									}
									else if(audioParam.getName().equals("title")==true)
									{
										audioTitle = audioParam.getText();
									}
									else if(audioParam.getName().equals("duration")==true)
									{
										try
										{
											audioDuration = Integer.parseInt(audioParam.getText());
										}
										catch(Exception e)
										{

										}
									}
									else if(audioParam.getName().equals("url")==true)
									{
										audioURL = audioParam.getText();
									}
									else if(audioParam.getName().equals("genre")==true)
									{
										try
										{
											audioGenre = Integer.parseInt(audioParam.getText());
										}
										catch(Exception e)
										{

										}
									}
								}
							}

							// Same acceptance rule as in MakeSearch: nonzero duration and a
							// non-empty title, artist and URL.
							if(audioDuration!=0 && audioTitle.equals("")==false && audioArtist.equals("")==false && audioURL.equals("")==false)
							{
								audios.addElement(new AudioClass(audioDuration,audioGenre,audioTitle,audioArtist,audioURL));
							}
						}
					}
				}
			}
			else
			{
				throw new Exception("Некорректный ответ. Проверьте, что ваш аккаунт ВКонтакте верифицирован и привязан к e-mail и номеру телефона.");
			}
		}
		catch(Exception e)
		{
			errorException = e;
		}
		finally
		{
			try
			{
				disr.close();
			}
			catch(Exception e)
			{

			}

			try
			{
				dis.close();
			}
			catch(Exception e)
			{

			}

			try
			{
				connection.close();
			}
			catch(Exception e)
			{

			}
		}

		if(errorException != null)
		{
			throw errorException;
		}
		else
		{
			// The cached list is replaced only when the whole request and parse succeeded.
			myResults = audios;
		}
	}
}
