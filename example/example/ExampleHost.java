// The start: plays the steps file named by -Dsteps on one page of the example host.
// Run through JUnitCore inside Robolectric (see README); its name keeps Surefire from picking it up.
package example;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void play() throws Exception {
        // The file named by -Dsteps is read whole as UTF-8 and must hold one JSON array; each
        // element is one step for Host.step.
        String steps = new String(Files.readAllBytes(Paths.get(System.getProperty("steps"))), StandardCharsets.UTF_8);
        new Host().play(new JSONArray(steps));
    }
}
