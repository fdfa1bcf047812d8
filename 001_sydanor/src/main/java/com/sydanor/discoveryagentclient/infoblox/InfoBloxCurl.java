package com.sydanor.discoveryagentclient.infoblox;

import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Runs the install home's curl for the InfoBlox jobs with its arguments as a list, each value EM sends one argument.
 * The result holds what curl writes on its standard output (its progress meter, on standard error, is dropped).
 */
final class InfoBloxCurl {

    private InfoBloxCurl() {
    }

    static CommandResult run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            process.getOutputStream().close();
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            int exitCode = process.waitFor();
            return new CommandResult(exitCode == 0, exitCode, output);
        } finally {
            process.destroy();
        }
    }
}
