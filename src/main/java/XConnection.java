/*
 * MIDlet entry point that creates the GameWorld canvas, shows it, and on request swaps in a form
 * asking for the player's name. The OK command stores the name, resumes the waiting actor's
 * script, saves, resumes the game and switches back to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XConnection extends MIDlet implements CommandListener {
    public static GameWorld game;
    public Command okCommand;
    private static TextField nameField;
    public static String playerName = "";
    public Actor callback;

    public XConnection() {
        game = new GameWorld(this);
        showScreen(0, null);
    }

    // Screen 0 shows the game canvas; any other value opens the name entry form.
    public final void showScreen(int screen, Actor callback) {
        if (screen == 0) {
            Display.getDisplay(this).setCurrent(game);
            return;
        }
        // The game stays paused while the form is shown and is resumed by commandAction.
        game.pauseGame();
        this.callback = callback;
        Form form = new Form("请输入名字");
        form.setCommandListener(this);
        // The field accepts up to 6 characters of any kind and starts with a default name.
        nameField = new TextField("名字", "艾亚", 6, TextField.ANY);
        okCommand = new Command("确定", Command.SCREEN, 1);
        form.append(nameField);
        form.addCommand(okCommand);
        Display.getDisplay(this).setCurrent(form);
    }

    public void destroyApp(boolean force) throws MIDletStateChangeException {
	}

	public void pauseApp() {
		game.hideNotify();
	}

	public void startApp() throws MIDletStateChangeException {
	}

    public final void exit() {
        game = null;
        super.notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            String input;
            // Empty input is ignored and the form stays up.
            if ((input = nameField.getString()) == null || input.equals("")){
                return;
            }
            nameField = null;
            okCommand = null;
            playerName = input;
            // callback must have been given to showScreen, since it is used without a null check.
            this.callback.resumeScript();
            this.callback = null;
            // GameWorld.playerName is set before saveData runs.
            GameWorld.playerName = playerName;
            GameWorld.saveData();
            game.resumeGame();
            showScreen(0, null);
        }
    }
}
