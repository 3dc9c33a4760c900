// Stand-in for HP's common library: runs a Java compiler, the JDK's own in-process or an external one.
package com.hp.mwlabs.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class ExternalJavaCompiler
{
    private String m_executable = "javac";

    private String m_out = "";

    private String m_err = "";

    /** null or "javac" stand for the JDK's own compiler. */
    public void setExecutable(String executable)
    {
        m_executable = executable;
    }

    /** Compiles sourceFile with options (quoted shell-style); returns the exit code, 0 on success. */
    public int compile(String options, String sourceFile) throws IOException
    {
        List<String> args = tokenize(options + " " + sourceFile);
        int extdirs = args.indexOf("-extdirs");
        if (extdirs >= 0)
        {
            // refused by javac 9+ (where java.ext.dirs is null anyway): drop it and its value
            args.remove(extdirs);
            if (extdirs < args.size() && !args.get(extdirs).startsWith("-"))
            {
                args.remove(extdirs);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        int result;
        if ((m_executable == null || m_executable.equals("javac")) && compiler != null)
        {
            result = compiler.run(null, out, err, args.toArray(new String[0]));
        }
        else
        {
            args.add(0, m_executable == null ? "javac" : m_executable);
            Process process = new ProcessBuilder(args).start();
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            copy(process.getInputStream(), out);
            try
            {
                errReader.join();
                result = process.waitFor();
            }
            catch (InterruptedException e)
            {
                process.destroy();
                throw new InterruptedIOException(e.toString());
            }
        }
        m_out = out.toString();
        m_err = err.toString();
        return result;
    }

    public String getOut()
    {
        return m_out;
    }

    public String getErr()
    {
        return m_err;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out)
    {
        try (InputStream input = in)
        {
            input.transferTo(out);
        }
        catch (IOException e)
        {
            // the process has gone; keep what was read
        }
    }

    /** Splits on white space outside double quotes and drops the quotes. */
    private static List<String> tokenize(String s)
    {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = null;
        boolean quoted = false;
        for (char c : s.toCharArray())
        {
            if (c == '"')
            {
                quoted = !quoted;
                token = token == null ? new StringBuilder() : token;
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                if (token != null)
                {
                    tokens.add(token.toString());
                    token = null;
                }
            }
            else
            {
                token = token == null ? new StringBuilder() : token;
                token.append(c);
            }
        }
        if (token != null)
        {
            tokens.add(token.toString());
        }
        return tokens;
    }
}
