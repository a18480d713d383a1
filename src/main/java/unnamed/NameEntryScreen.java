/*
 * Shows a form asking for a name for a score at a given difficulty. On OK it passes the name to
 * the owning GameCanvas, sends the canvas a "cup" message and makes the canvas current again. The
 * constructor displays the form at once, and show brings it back.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameEntryScreen implements CommandListener {
    private GameContext owner;
    private AppBase midlet;
    private Form form;
    private TextField nameField;
    private Command cancelCommand;
    private Command okCommand;
    private int score;
    private int difficulty;

    /**
     * owner must be a GameCanvas, since commandAction casts it to one.
     */
    public NameEntryScreen(GameContext owner, AppBase midlet, int score, int difficulty) {
        this.owner = owner;
        this.score = score;
        this.difficulty = difficulty;
        form = new Form("");
        // Accepts up to 10 characters.
        nameField = new TextField(GameCanvas.hsnText, null, 10, TextField.ANY);
        // Cancel only clears the field and keeps the form.
        cancelCommand = new Command(GameCanvas.scrText, Command.CANCEL, 0);
        okCommand = new Command(GameCanvas.senText, Command.OK, 0);
        form.append(nameField);
        form.addCommand(cancelCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        this.midlet = midlet;
        Display.getDisplay(midlet).setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.CANCEL)
            nameField.setString("");
        else if (command.getCommandType() == Command.OK) {
            // Blank names, "null" in any case, and names with an inner space are rejected and the
            // form stays up: " ann " passes, "a b" does not. insertScore receives the untrimmed
            // text.
            if (nameField.getString().trim().equals("") || nameField.getString().trim().toLowerCase().equals("null") || nameField.getString().trim().indexOf(" ") >= 0)
                return;
            ((GameCanvas) owner).insertScore(nameField.getString(), score, difficulty);
            byte[][] blocks;
            (blocks = new byte[2][])[0] = "hs".getBytes();
            blocks[1] = String.valueOf(difficulty).getBytes();
            ((GameCanvas) owner).handleMessage(new Message(2, "cup", Message.joinLines(blocks), null));
            Display.getDisplay(midlet).setCurrent(owner);
        }
    }

    public final void show() {
        Display.getDisplay(midlet).setCurrent(form);
    }
}
