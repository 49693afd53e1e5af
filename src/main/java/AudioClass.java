/**
 * Holds one audio entry that APIClass builds from the XML reply: duration, numeric genre code,
 * title, artist and URL, set once in the constructor and only read afterwards. GetVisibleName
 * joins them as "artist - title (duration)", with the duration text coming from
 * UtilClass.DurationToString. GetGenreName maps a fixed set of genre codes to English names, with
 * several codes sharing one name. Any unlisted code, including the 0 that APIClass passes when no
 * genre was parsed, gives "Other".
 */
public class AudioClass
{
	private int duration;
	private int genre;
	private String title;
	private String artist;
	private String url;

	public AudioClass(int durationV,int genreV,String titleV,String artistV,String urlV)
	{
		duration = durationV;
		genre = genreV;
		title = titleV;
		artist = artistV;
		url = urlV;
	}

	public int GetDuration()
	{
		return duration;
	}

	public int GetGenre()
	{
		return genre;
	}

	public String GetTitle()
	{
		return title;
	}

	public String GetArtist()
	{
		return artist;
	}

	public String GetURL()
	{
		return url;
	}

	public String GetVisibleName()
	{
		return artist+" - "+title+" ("+UtilClass.DurationToString(duration)+")";
	}

	public String GetGenreName()
	{
		switch(genre)
		{
			case 17:
			case 79:
			case 92:
			case 121:
				return "Rock";
			case 13:
			case 78:
				return "Pop";
			case 15:
			case 27:
				return "Rap & Hip-Hop";
			case 10:
				return "Easy Listening";
			case 35:
				return "Dance & House";
			case 33:
				return "Instrumental";
			case 9:
			case 43:
				return "Metal";
			case 40:
				return "Alternative";
			case 127:
				return "Dubstep";
			case 8:
				return "Jazz & Blues";
			case 128:
				return "Drum & Bass";
			case 31:
				return "Trance";
			case 102:
				return "Chanson";
			case 48:
			case 80:
				return "Ethnic";
			case 99:
				return "Acoustic & Vocal";
			case 16:
				return "Reggae";
			case 32:
				return "Classical";
			case 101:
				return "Speech";
			case 52:
				return "Electropop & Disco";
			case 129:
				return "Indie Pop";
			default:
				return "Other";
		}
	}
}
