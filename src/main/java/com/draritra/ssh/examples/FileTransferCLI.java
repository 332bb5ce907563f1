/*
 * Adds test file paths and a required file length to the basic command-line options. addOptions
 * registers them, then subParse copies the parsed values into fields that the getters return.
 */
package com.draritra.ssh.examples;

import com.glide.collections.StringList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Parse command line into file transfer application parameters.
 */
public class FileTransferCLI extends BasicCLI {
    private StringList fFilePaths;
    private long fFileLength;

    @Override
    public void addOptions(Options opts) {
        super.addOptions(opts);
        Option file = new Option("F", "The test file path (defaults to 'test.txt')");
        file.setRequired(false);
        file.setLongOpt("file_path");
        file.setType(String.class);
        file.setArgs(5);
        opts.addOption(file);

        Option len = new Option("L", "The length of the test file");
        len.setRequired(true);
        len.setLongOpt("file_length");
        len.setType(Number.class);
        len.setArgs(1);
        opts.addOption(len);
    }

    @Override
    protected void subParse(CommandLine cl) throws ParseException {
        super.subParse(cl);

        fFilePaths = new StringList();
        String files[] = cl.getOptionValues("F");
        // Without -F the array is null and the list stays empty, so the test drivers start no
        // runners.
        if (files != null) {
            for (String file : files) fFilePaths.add(file);
        }
        // Because -L is required and typed as Number, the parser converts its text, and longValue
        // drops any fraction.
        Number n = cl.getParsedOptionValue("L");
        fFileLength = n.longValue();
    }

    public StringList getFilePaths() {
        return fFilePaths;
    }

    public long getFileLength() {
        return fFileLength;
    }
}
