/*
 * Tests BinomEvaluatorMult by writing small FASTA-style files to a temporary folder and checking
 * the tables getHashArray builds against binomial tail probabilities computed here. One test runs
 * main in a separate JVM whose working directory is a subfolder, with the three seq files in its
 * parent, and compares the printed lines with sums recomputed through getHashArray. Each stored
 * value is a record id plus a p-value, so the integer part gives the id and the fraction the
 * p-value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinomEvaluatorMultTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as ASCII bytes, replacing any file of that name.
     */
    private File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("US-ASCII"));
        return f;
    }

    /* Sum of the p-values (fractional parts) and the number of entries, as main adds them. */
    private double[] sums(File f, boolean uniform) {
        Hashtable<Integer, ArrayList> table = new BinomEvaluatorMult(4, 2, f.getPath(), 0).getHashArray(uniform);
        double sum = 0;
        int count = 0;
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            for (Object o : (ArrayList) e.nextElement()) {
                double v = (Double) o;
                // Dropping the integer part removes the record id, so 7.25 adds 0.25; this holds
                // only while each p-value is below 1.
                sum += v - (int) v;
                count++;
            }
        }
        return new double[] {sum, count};
    }

    @Test
    public void mainPrintsTheSumsOfTheThreeFiles() throws Exception {
        File dir = tmp.getRoot();
        String one = ">1\nACGTACGTTAGCATGCAACG\n>2\nTTGACAGGCTAACGATCGAT\n";
        String two = ">3\nGGGCCCAAATTTACGACGAC\n";
        write(dir, "seq_0.tmp", one + two);
        write(dir, "seq_1.tmp", one);
        write(dir, "seq_2.tmp", two);
        File run = tmp.newFolder("run");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
            "BinomEvaluatorMult", "2", "4").directory(run).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "US-ASCII");
        assertEquals(0, p.waitFor());

        // seq_0 and seq_1 use the uniform model and seq_2 the Markov model, matching how the
        // expected lines are built below.
        double[] s0 = sums(new File(dir, "seq_0.tmp"), true);
        double[] s1 = sums(new File(dir, "seq_1.tmp"), true);
        double[] s2 = sums(new File(dir, "seq_2.tmp"), false);
        // The third line lists each file's sum; the fourth joins files 1 and 2, then gives entry
        // counts.
        List<String> expected = Arrays.asList(" 1 Done", " 2 Done",
            " n123 " + s0[0] + " " + s1[0] + " " + s2[0],
            " n123 " + s0[0] + " " + (s1[0] + s2[0]) + " " + (int) s0[1] + " " + (int) (s1[1] + s2[1]));
        assertEquals(expected, Arrays.asList(out.split("\\R")));
        // Guards against a vacuous pass where every table is empty.
        assertTrue(s0[1] > 0 && s2[0] > 0);
    }

    private static double atLeast1(int trials, double p) {
        // Chance of at least one success, e.g. 1 - (63/64)^4 for four windows at p = 1/64.
        return 1 - Math.pow(1 - p, trials);
    }

    private static double atLeast2(int trials, double p) {
        // Subtracts the chance of exactly one success from the at-least-one chance.
        return atLeast1(trials, p) - trials * p * Math.pow(1 - p, trials - 1);
    }

    @Test
    public void getHashArrayGivesOneEntryPerRecordWithIdAndPValue() throws Exception {
        // Record 7: AAC, ACA, CAA, AAC in 4 windows. Record 9: ACA, CAT in 2 windows.
        // A trailing empty line ends the file.
        File f = write(tmp.getRoot(), "two.tmp", ">7\nAACAAC\n>9\nACAT\n\n");
        // Most significant base first: AAC = 0*16 + 0*4 + 2 = 2, CAT = 2*16 + 0*4 + 3 = 35.
        int aac = 2, aca = 8, caa = 32, cat = 35; // base-4 indexes, A=0 G=1 C=2 T=3
        // Each of three bases has chance 1/4, so (1/4)^3.
        double p = 1.0 / 64; // uniform m=3, k=2
        Hashtable<Integer, ArrayList> uniform = new BinomEvaluatorMult(3, 2, f.getPath(), 0).getHashArray(true);
        // Four distinct 3-mers, since ACA appears in both records.
        assertEquals(4, uniform.size());
        // AAC occurs twice among record 7's windows, so the at-least-2 tail applies.
        assertEquals(Arrays.asList(7 + atLeast2(4, p)), uniform.get(aac));
        assertEquals(Arrays.asList(7 + atLeast1(4, p)), uniform.get(caa));
        assertEquals(Arrays.asList(9 + atLeast1(2, p)), uniform.get(cat));
        ArrayList both = uniform.get(aca);
        // Entries keep file order, record 7 before record 9.
        assertEquals(2, both.size());
        assertEquals(7 + atLeast1(4, p), (Double) both.get(0), 1e-12);
        assertEquals(9 + atLeast1(2, p), (Double) both.get(1), 1e-12);

        // Record 7, Markov: 1-mers in the 4 windows A,A,C,A, so A gets 3/4;
        // 2-mers AA 2, AC 2, CA 1, so P(A|A) = P(C|A) = 1/2. AAC: 3/4 * 1/2 * 1/2 = 3/16.
        Hashtable<Integer, ArrayList> markov = new BinomEvaluatorMult(3, 2, f.getPath(), 0).getHashArray(false);
        assertEquals(7 + atLeast2(4, 3.0 / 16), (Double) markov.get(aac).get(0), 1e-12);
    }

    @Test
    public void pBinomIsTheUpperTail() {
        BinomEvaluatorMult b = new BinomEvaluatorMult(3, 2, "", 0);
        // Upper tail P(X > k): for two fair trials 1 - 1/4 = 0.75; for three, P(X > 1) = 3/8 + 1/8
        // = 0.5.
        assertEquals(0.75, b.pBinom(0, 2, 0.5), 1e-12);
        assertEquals(0.5, b.pBinom(1, 3, 0.5), 1e-12);
        assertEquals(1 - Math.pow(0.9, 5), b.pBinom(0, 5, 0.1), 1e-12);
    }

    @Test
    public void aFileThatCannotBeOpenedGivesAnEmptyTable() throws Exception {
        String missing = new File(tmp.getRoot(), "missing.tmp").getPath();
        // Captures standard output to read the error message; the finally block restores it so
        // later output is not swallowed.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        Hashtable<Integer, ArrayList> table;
        try {
            table = new BinomEvaluatorMult(3, 2, missing, 0).getHashArray(true);
        } finally {
            System.setOut(old);
        }
        assertTrue(table.isEmpty());
        // The expected message keeps a space before the line separator.
        assertEquals("Error: Can't make Buffered Reader, maybe file " + missing + " cannot be opened "
            + System.lineSeparator(), buf.toString());
    }
}
