package com.ge.med.ptk.utilities;

/**
 * Answers a version query given on a program's command line.
 */
public class VersionStamp
{
    /**
     * Prints the stamp and exits when the arguments hold "-version"; otherwise
     * returns without doing anything.
     */
    public static void handleVersionQuery(String[] args, String stamp)
    {
        for (int i = 0; args != null && i < args.length; i++)
        {
            if ("-version".equals(args[i]) || "--version".equals(args[i]))
            {
                String s = stamp;
                if (s.startsWith("@(#)"))
                {
                    s = s.substring(4);
                }
                System.out.println(s);
                System.exit(0);
            }
        }
    }
}
