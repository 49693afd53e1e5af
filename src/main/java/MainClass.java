/*
 * Runs a phone app that signs a user into VK, then either searches audio records or lists the
 * user's own, and shows artist, title and length in a list. commandAction runs on the UI event
 * thread and handles exit, back and list selection at once. Login, search and "my audio" go
 * through the pendingCommand and pendingScreen fields to run() on a new thread, which calls
 * APIClass and switches screens when it finishes. results and resultsList are filled together in
 * run(), and selection reads them by the same index.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

public class MainClass extends MIDlet implements CommandListener, Runnable
{
	private Display display;

	private Form loginForm = new Form("ВКонтакте");
	private TextField loginField = new TextField("Логин","",64,TextField.ANY);
	private TextField passwordField = new TextField("Пароль","",64,TextField.PASSWORD);
	private TextField captchaField = new TextField("Код с картинки","",16,TextField.ANY);
	private ImageItem captchaItem = new ImageItem(null,null,ImageItem.LAYOUT_DEFAULT,"");

	private TextBox searchBox = new TextBox("Поиск","",100,TextField.ANY);
	private List resultsList = new List("Аудиозаписи",List.IMPLICIT);
	private Vector results = new Vector();

	private Command loginCommand = new Command("Войти",Command.OK,1);
	private Command exitCommand = new Command("Выход",Command.EXIT,2);
	private Command searchCommand = new Command("Поиск",Command.OK,1);
	private Command myCommand = new Command("Мои аудиозаписи",Command.SCREEN,2);
	private Command backCommand = new Command("Назад",Command.BACK,1);

	/**
	 * These two fields carry the command and its source screen to the thread started in
	 * commandAction; run() copies them into locals before doing any work.
	 */
	private Command pendingCommand = null;
	private Displayable pendingScreen = null;

	protected void startApp()
	{
		// startApp can be called again after pauseApp, so screens, commands and listeners are
		// built only on the first call.
		if(display==null)
		{
			display = Display.getDisplay(this);

			loginForm.append(loginField);
			loginForm.append(passwordField);
			loginForm.append(captchaField);
			loginForm.append(captchaItem);
			loginForm.addCommand(loginCommand);
			loginForm.addCommand(exitCommand);
			loginForm.setCommandListener(this);

			searchBox.addCommand(searchCommand);
			searchBox.addCommand(myCommand);
			searchBox.addCommand(exitCommand);
			searchBox.setCommandListener(this);

			resultsList.addCommand(backCommand);
			resultsList.setCommandListener(this);

			display.setCurrent(loginForm);
		}
	}

	protected void pauseApp()
	{

	}

	protected void destroyApp(boolean unconditional)
	{

	}

	public void commandAction(Command c,Displayable d)
	{
		if(c==exitCommand)
		{
			notifyDestroyed();
		}
		else if(c==backCommand)
		{
			display.setCurrent(searchBox);
		}
		else if(c==List.SELECT_COMMAND)
		{
			// run() appends to resultsList in the same order as results, so the selected row index
			// also picks the matching AudioClass.
			AudioClass audio = (AudioClass)results.elementAt(resultsList.getSelectedIndex());

			ShowAlert(audio.GetVisibleName(),audio.GetGenreName(),AlertType.INFO,resultsList);
		}
		else
		{
			// Login, search and "my audio" all do network I/O, so they run on their own thread to
			// keep the event thread free.
			pendingCommand = c;
			pendingScreen = d;

			new Thread(this).start();
		}
	}

	public void run()
	{
		Command c = pendingCommand;
		Displayable from = pendingScreen;

		try
		{
			if(c==loginCommand)
			{
				int result = APIClass.MakeLogin(loginField.getString(),passwordField.getString(),captchaField.getString());

				if(result==APIClass.LOGIN_OK)
				{
					display.setCurrent(searchBox);
				}
				else if(result==APIClass.LOGIN_NEED_CAPTCHA)
				{
					// After a captcha answer, the image at APIClass's captcha URL is loaded into
					// captchaItem and the code field is cleared, while the login form stays
					// current; the next press of "Войти" sends the typed code.
					HttpConnection connection = (HttpConnection) Connector.open(APIClass.GetCaptchaURL());
					InputStream is = connection.openInputStream();

					captchaItem.setImage(Image.createImage(is));

					is.close();
					connection.close();

					captchaField.setString("");
				}
				else
				{
					// Any other result, such as LOGIN_FAILED, shows an error and returns to the
					// login form.
					ShowAlert("Ошибка","Неверный логин или пароль.",AlertType.ERROR,loginForm);
				}
			}
			else
			{
				if(c==searchCommand)
				{
					APIClass.MakeSearch(searchBox.getString());
					results = APIClass.GetSearchResults();
				}
				else
				{
					// Exit, back and select never get here, so the only command left is myCommand.
					APIClass.GetMy();
					results = APIClass.GetMyResults();
				}

				// The list is rebuilt from empty each time so its rows match results one for one,
				// as list selection relies on.
				resultsList.deleteAll();

				for(int i=0;i<results.size();i++)
				{
					resultsList.append(((AudioClass)results.elementAt(i)).GetVisibleName(),null);
				}

				display.setCurrent(resultsList);
			}
		}
		catch(Exception e)
		{
			// Any exception, including network failures, shows its message and then returns to the
			// screen the command came from.
			ShowAlert("Ошибка",e.getMessage(),AlertType.ERROR,from);
		}
	}

	private void ShowAlert(String title,String text,AlertType type,Displayable next)
	{
		Alert alert = new Alert(title,text,null,type);
		// With FOREVER the alert stays until the user dismisses it, and only then does the display
		// move to next.
		alert.setTimeout(Alert.FOREVER);

		display.setCurrent(alert,next);
	}
}
