package com.raldevik.util.commandline;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;

/**
 * Reads a password typed after a prompt, without showing it where it can.
 */
public final class PasswordReader
{
    private PasswordReader() {}


    /**
     * Read a password line.
     * Where the program runs at a console, the line is read from the console
     * with echo turned off.
     * Without a console, for instance when the input is a pipe, the line is
     * read from <code>in</code>.
     *
     *@param  in   reader of the standard input, used when there is no console
     *@param  echo character to stand for each typed one; the JDK's console can
     *            only hide typed characters, not echo another in their place, so
     *            it is not shown
     *@return the password, without the line terminator, or null at end of input
     *@exception IOException if the line cannot be read
     */
    public static String read( BufferedReader in, char echo )
            throws IOException
    {
        Console console = System.console();
        if (console == null)
        {
            return in.readLine();
        }
        char[] pwd = console.readPassword();
        return pwd == null ? null : new String( pwd );
    }
}
