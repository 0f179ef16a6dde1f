/*
 * Runs ProcessExecutor.runCommand on a bash script that shows a prompt, checks the answer against
 * a key and then prints a result line. The tests check how the executor answers prompts through
 * its listener, caches keys and maps output lines to result codes. The executor is a shared
 * singleton, so SGAManager is touched before each test to register its key slots, and cached
 * passwords are cleared after each test. The listener records every request, which lets the tests
 * count how often the user would be asked.
 */
package com.cytenia.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.cytenia.sga.EnumSGAMessages;
import com.cytenia.sga.SGAManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ProcessExecutor against a small script that plays a prompting program (prompter.sh).
 */
class ProcessExecutorTest {

    /**
     * The key the script accepts; it is passed to the script as its first argument.
     */
    private static final String KEY = "DaMasterKey2024abcd";
    private static final String NEW_DMK_PROMPT = "Please enter a new Data-Administrator Master Key (\"DMK\"): ";
    /**
     * Holds one entry per listener call, as "type:errMsg"; errMsg is null on a first request.
     */
    private final List<String> asked = new ArrayList<>();
    private final ProcessExecutor pe = ProcessExecutor.getInstance();

    @BeforeEach
    void slots() {
        // SGAManager registers its key slots on the shared executor.
        SGAManager.getInstance();
    }

    @AfterEach
    void clear() {
        pe.clearPasswords();
    }

    /** A listener that answers the given keys in turn and records each request. */
    private void answer(String... answers) {
        pe.setUserInfoListener((type, errMsg) -> {
            asked.add(type + ":" + errMsg);
            // The answer is chosen by the number of requests so far. Past the end of the answers,
            // or at a null entry, the listener returns null.
            int i = asked.size() - 1;
            return i < answers.length && answers[i] != null ? answers[i].toCharArray() : null;
        });
    }

    private ProcessExecutor.ResultInfo run(String tries, String... prompt) throws Exception {
        return runPrinting("Policy Start Successful", tries, prompt);
    }

    /** As run, with the line the script prints once answered right. */
    private ProcessExecutor.ResultInfo runPrinting(String result, String tries, String... prompt) throws Exception {
        String script = getClass().getResource("/prompter.sh").getPath();
        // The script gets the key, the number of tries it allows and the line to print on success,
        // followed by any prompt text given.
        List<String> command = new ArrayList<>(Arrays.asList("/bin/bash", script, KEY, tries, result));
        command.addAll(Arrays.asList(prompt));
        // The first list holds the result codes the output is matched against; the second holds
        // the prompts the executor answers.
        return pe.runCommand(command.toArray(new String[0]),
                Arrays.asList(EnumSGAMessages.ERR_PASSPHRASE2, EnumSGAMessages.RESULT_POL_START_SUCCESSFUL,
                        EnumSGAMessages.ERR_SG_NOT_SGADMIN), null,
                Arrays.asList(EnumSGAMessages.SG_ENTER_EXIST_DMK, EnumSGAMessages.SG_ENTER_NEW_DMK,
                        EnumSGAMessages.SG_ENTER_DA_PHONE_NUMBER, EnumSGAMessages.SG_ENTER_SO_PHONE_NUMBER), null);
    }

    @Test
    void answersPromptsAndKeepsTheKeyInItsSlotUntilCleared() throws Exception {
        answer(KEY);
        ProcessExecutor.ResultInfo result = run("1");
        assertEquals(EnumSGAMessages.RESULT_POL_START_SUCCESSFUL, result.resultCode);
        assertEquals("Policy Start Successful", result.lastLine);

        assertEquals(EnumSGAMessages.RESULT_POL_START_SUCCESSFUL, run("1").resultCode);
        // The second run records no request, because the key given in the first run is reused.
        assertEquals(List.of("7:null"), asked, "the second DMK prompt is answered from the cache");

        pe.clearPasswords();
        answer(KEY, KEY);
        run("1");
        // After clearPasswords the run asks again, so two requests are recorded in all.
        assertEquals(2, asked.size(), "asked again once the cache is cleared");
    }

    @Test
    void aNewDmkIsKeptAsTheDmk() throws Exception {
        answer(KEY);
        // The run with the new-DMK prompt records one request, and the later run with the default
        // prompt records none, so the new key is reused there too.
        run("1", NEW_DMK_PROMPT);
        run("1");
        assertEquals(List.of("5:null"), asked);
    }

    @Test
    void asksAgainWithTheErrorLineAndGivesUpAfterThreeRefusedAnswers() throws Exception {
        answer("wrong1", KEY);
        assertEquals(EnumSGAMessages.RESULT_POL_START_SUCCESSFUL, run("3").resultCode);
        // The second request carries the script's error line from the refused first answer.
        assertEquals(List.of("7:null", "7:Error: The two Master Keys do not match"), asked);

        pe.clearPasswords();
        asked.clear();
        answer("wrong1", "wrong2", "wrong3");
        // With three tries allowed, three refused answers make the executor throw after three
        // requests.
        assertThrows(MaxPwTryiesException.class, () -> run("3"));
        assertEquals(3, asked.size());
    }

    @Test
    void eachAdministratorsPhoneIsAskedForAndTheSgadminLineIsRecognised() throws Exception {
        answer(KEY, KEY, KEY);
        // Runs under a timeout so that an unrecognised phone prompt fails the test instead of
        // hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            run("1", "DA's phone no: ");
            run("1", "SO's phone no: ");
        }, "a prompt no code matches is never answered");
        assertEquals(List.of("12:null", "16:null"), asked);

        // The sgadmin error line maps to its own result code, not the success code.
        assertEquals(EnumSGAMessages.ERR_SG_NOT_SGADMIN,
                runPrinting("Error: Please rerun the command as \"sgadmin\".", "1").resultCode);
    }

    @Test
    void aCancelledPromptCancelsTheCommand() {
        answer((String) null);
        // A null answer cancels the command. With no listener, runCommand throws instead, and a
        // command that cannot start makes runCommandToString return null.
        assertThrows(OperationCancelledException.class, () -> run("1"));
        pe.removeUserInfoListener();
        assertThrows(NullUserInfoListenerException.class, () -> run("1"));
        assertNull(ProcessExecutor.runCommandToString("/nonexistent/command"));
    }
}
