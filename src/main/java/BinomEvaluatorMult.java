/*
 * Scores every length-m word in each sequence of a file with a binomial p-value of its count. The
 * background is either uniform or an order k-1 Markov model fitted to that sequence. The
 * constructor opens the file and reads the first header. getHashArray then runs nextSeq,
 * calcMarkovProbs and evalBinom once per sequence, in that order, because each step fills fields
 * the next one reads. Words are treated as base-4 integers through calc_idx and calc_patt, and
 * results gather in BPvalHash, keyed by word index.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import org.apache.commons.math3.special.Beta;

/* Class that implements MultiThread pval binomial computation
 *
 *
 */

class BinomEvaluatorMult {

    /**
     * numWords is 4^m and numKmeres is 4 times 4^(k-1), that is 4^k. An mSize above 15 pushes 4^m
     * past the int range. n is the current sequence length, set in calcMarkovProbs.
     */
    private int numKmeres, numKMinusmeres, numWords, mSize, k, n;
    private int threadID;
    private int numberOfGenes, geneT;
    private int runs = 0;
    private int numGenes;
    private boolean append;

    /**
     * nextSeqID holds the header read ahead of the current sequence. While it is non-null,
     * getHashArray keeps reading sequences.
     */
    private String curSeq = "", curSeqID = "", nextSeqID = null;
    private String seqFileName;
    /**
     * Both arrays are overwritten for every sequence, so they only describe the sequence being
     * scored.
     */
    private double[] kmereProbs, kMinusOneFreqs;
    private Hashtable<Integer, Integer> obsHash;
    /**
     * BPvalHash accumulates over all sequences of the file and is never cleared.
     */
    private Hashtable<Integer, ArrayList> BPvalHash;
    private int sumWords = 0;
    private BufferedReader buffRead;

    public BinomEvaluatorMult(int m, int k, String patFn, int tID) {
        super();
        threadID = tID;
        n = 0;
        mSize = m;
        this.k = k;
        numWords = (int) Math.pow(4, m);
        numKMinusmeres = (int) Math.pow(4, this.k - 1);
        numKmeres = ((int) Math.pow(4, 1)) * numKMinusmeres;
        kmereProbs = new double[numKmeres];
        kMinusOneFreqs = new double[numKMinusmeres];
        seqFileName = patFn;
        numberOfGenes = -1;
        try {
            File RFn = new File(seqFileName);
            buffRead = new BufferedReader(new FileReader(RFn));
            String readL = buffRead.readLine();
            // The header's first character is dropped, and the rest must later parse as an integer
            // in getseqID. If the file can't be opened or is empty, nextSeqID stays null and
            // getHashArray returns an empty table.
            nextSeqID = readL.substring(1, readL.length());
        }catch (Exception rerr) {
            System.out.println("Error: Can't make Buffered Reader, maybe file " +
                seqFileName + " cannot be opened ");
        }
        initPvalArray();
    }

    private void initPvalArray() {
        int hashSize = numWords;
        // A load factor of 50 lets the table hold up to 50 times its capacity before rehashing.
        BPvalHash = new Hashtable<Integer, ArrayList>(hashSize, 50);
    }

    /*
     * Method Detail
     * Calculates markov probabilities for current sequence
     */
    private void calcMarkovProbs() {
        obsHash = new Hashtable<Integer, Integer>(100, 50);
        int[] InitObservedArray = new int[mSize - 1];
        for (int i = 0; i < (mSize - 1); i++) {
            InitObservedArray[i] = numWords + 1;
        }
        n = curSeq.length();
        String[] kmeres = kmere(k);
        int[] kmereArray = new int[numKmeres];
        int[] kMinusOneArray = new int[numKMinusmeres];
        String currentPatt = "";
        // k-mers are counted at all n-k+1 positions. (k-1)-mers and m-words are counted only at
        // the n-m+1 positions where a whole m-word fits, so their counts share the window count
        // that evalBinom uses.
        for (int i = 0; i < (n - k + 1); i++) {
            try {
                currentPatt = curSeq.substring(i, i + k);
            }catch (Exception PerrA) {
                System.out.println("Current patt 1 " + currentPatt + " i " + i
                    + " n " + n + " curSeq " + curSeq + " for thread " + threadID + "\n");
            }
            kmereArray[calc_idx(currentPatt)] += 1;
            if (i < (n - mSize + 1)) {
                try {
                    currentPatt = curSeq.substring(i, i + k - 1);
                }catch (Exception PerrB) {
                    System.out.println("Current patt 2 " + currentPatt +
                        " i " + i + " curSeq " + curSeq + " for thread " + threadID + "\n");
                }
                kMinusOneArray[calc_idx(currentPatt)] += 1;
                try {
                    currentPatt = curSeq.substring(i, i + mSize);
                }catch (Exception PerrC) {
                    System.out.println("Current patt 3 " + currentPatt + " i " + i +
                        " curSeq " + curSeq + " for thread " + threadID + "\n");
                }
                int hashIdx = calc_idx(currentPatt);
                Integer hashInd = new Integer(hashIdx);
                if (obsHash.containsKey(hashInd)) {
                    obsHash.put(hashInd, obsHash.get(hashInd) + 1);
                }else {
                    obsHash.put(hashInd, new Integer(1));
                }
            }
        }
        double denom = (double) n + k - 1;
        for (int i = 0; i < kMinusOneArray.length; i++) {
            // Each (k-1)-mer's frequency is taken over the word start positions, giving the chance
            // that a word begins with it.
            kMinusOneFreqs[i] = (double) kMinusOneArray[i] / (n - mSize + 1);
        }
        if (k == 1) {
            for (int i = 0; i < kmereArray.length; i++) {
                kmereProbs[i] = (double) kmereArray[i] / denom;
            }
        }
        // Integer division by 4 drops the last base of a k-mer index, so each k-mer count adds to
        // its (k-1)-base prefix. Only the first 4^(k-1) slots get filled.
        int[] kmerArrayPrefixes = new int[numKmeres];
        for (int i = 0; i < kmereArray.length; i++) {
            kmerArrayPrefixes[i / 4] += kmereArray[i];
        }
        // Each k-mer gets the probability of its last base given its prefix. For example, with k=2
        // and counts AA 1, AC 3, AG 0, AT 0, prefix A totals 4, so P(C|A)=0.75. A prefix never
        // seen gives 0 to all four.
        for (int i = 0; i < kmeres.length; i++) {
            if (kmerArrayPrefixes[i / 4] != 0) {
                kmereProbs[i] = (double) (kmereArray[i]) / kmerArrayPrefixes[i / 4];
            }else {
                kmereProbs[i] = 0;
            }
        }
    }

    public void evalBinom(boolean uniform) {
        int numWindows = n - mSize + 1;
        int numMerWindows = mSize - k + 1;
        for (int i = 0; i < numWords; i++) {
            Integer currentIdx = new Integer(i);
            if (obsHash.containsKey(currentIdx)) {
                // The count minus one is passed so that pBinom returns the chance of seeing at
                // least the observed count. Words absent from the sequence get no entry.
                int curnJ = obsHash.get(currentIdx) - 1;
                String currentMword = calc_patt(i, mSize);
                double ppa = 1;
                if (k > 1) {
                    if (uniform)
                        ppa = 1 / Math.pow(4, k - 1);
                    else {
                        // The word's first k-1 bases give its starting probability from this
                        // sequence's frequencies.
                        int idx = calc_idx(currentMword.substring(0, k - 1));
                        ppa = kMinusOneFreqs[idx];
                    }
                }
                double ppr = 1;
                if (uniform) {
                    ppr = Math.pow(1.0 / 4, mSize - k + 1);
                }else {
                    // Conditional probabilities are chained over the m-k+1 overlapping k-mers of
                    // the word.
                    for (int kw = 0; kw < (mSize - k + 1); kw++) {
                        String KmereBase = currentMword.substring(kw, kw + k);
                        ppr *= kmereProbs[calc_idx(KmereBase)];
                    }
                }
                // The word probability is the start (k-1)-mer frequency times each of the m-k+1
                // k-mer factors. For uniform m=3, k=2 this is 1/4 * (1/4)^2 = 1/64.
                double pi = ppa * ppr;
                // For example, sequence ID 7 with p-value 0.25 is stored as 7.25, and main
                // recovers 0.25 by subtracting the int cast.
                Integer CurseqID = getseqID();
                // integer part holds the sequence ID, fractional part the p-value
                double dcurnJ = (double) CurseqID + pBinom(curnJ, numWindows, pi);
                Double dCurWord = new Double(dcurnJ);
                putPvalHash(currentIdx, dCurWord);
            }
        }
    }

    private void nextSeq() {
        String readL = "";
        curSeqID = nextSeqID;

        try {
            // Each sequence must sit on one line right after its header. The line after it is read
            // as the next header, and a missing or empty line ends the input.
            curSeq = buffRead.readLine();
            readL = buffRead.readLine();
            if (readL == null || readL.equals("")) {
                nextSeqID = null;
            }else {
                nextSeqID = readL.substring(1, readL.length());
            }

        }catch (Exception nextseqerr) {
            nextseqerr.printStackTrace();
            System.out.println("Error in nextSeq1 ");
        }
    }

    private Integer getseqID() {
        return (new Integer(curSeqID));
    }

    private String getSeq() {
        return curSeq;
    }

    private void putPvalHash(Integer wID, Double dval) {
        // Each word keeps one list, appended in file order, so it holds one value per sequence
        // containing that word.
        if (BPvalHash.containsKey(wID)) {
            ArrayList addpval = BPvalHash.get(wID);
            addpval.add(dval);
            BPvalHash.put(wID, addpval);
        }else {
            ArrayList addAL = new ArrayList();
            addAL.add(dval);
            BPvalHash.put(wID, addAL);
        }
    }

    /*
     *
     * Method Detail  Main driver method for binomial evaluation
     * get the hash array
     * updates the Binomial probability hash table
     * returns BPvalHash
     *
     */
    public Hashtable<Integer, ArrayList> getHashArray(boolean uniform) {
        // After the loop the reader is closed and nextSeqID is null, so a second call returns the
        // same table without reading.
        while (nextSeqID != null) {
            nextSeq();
            calcMarkovProbs();
            evalBinom(uniform);
        }
        if (buffRead != null) {
            try {
                buffRead.close();
            }catch (Exception clerr) {
                clerr.printStackTrace();
                System.out.println("Error in nextSeq1: Cannot close buffRead handle ");
            }
        }
        return BPvalHash;
    }

    public double pBinom(int times, int numTrials, double prob) {
        /* Binomial tail via the regularized incomplete beta function */
        double pVal = 1.0;

        try {
            // The regularized beta I_p(x+1, N-x) equals P(X >= x+1) for X binomial with N trials
            // and success chance p. For example, x=1 (count 2), N=3 and p=0.5 give I_0.5(2,2) =
            // 3/8 + 1/8 = 0.5. A failure inside the computation leaves 1.0.
            pVal = Beta.regularizedBeta(prob, times + 1, numTrials - times);
        }catch (Exception pBetaerr) {
            System.out.println("Error in calculation of beta-sampling");
        }
        return pVal;
    }

    /**
     * G maps to 1 and C to 2, and N is counted as T. Any other character, lowercase included, maps
     * to 0 like A.
     */
    private int N2num(char c) {
        if (c == 'A')
            return 0;
        if (c == 'C')
            return 2;
        if (c == 'G')
            return 1;
        if (c == 'T' || c == 'N')
            return 3;
        return 0;
    }

    /**
     * This is the inverse of N2num, and an out-of-range digit gives A.
     */
    private String num2N(int n) {
        if (n == 0) {
            return "A";
        }
        if (n == 2) {
            return "C";
        }
        if (n == 1) {
            return "G";
        }
        if (n == 3) {
            return "T";
        }
        return "A";
    }

    private int calc_idx(String pat) {
        int i, idx = 0;
        char[] curPat = pat.toCharArray();
        int m = curPat.length;
        if (m == 1) {
            return N2num(curPat[0]);
        }
        // The first character is the most significant digit, so "GT" gives 1*4 + 3 = 7.
        for (i = 0; i < m; i++) {
            idx += ((int) Math.pow(4, m - i - 1) * N2num(curPat[i]));
        }
        return idx;
    }

    private String calc_patt(int idx, int m) {
        String pat = "";
        int curind;
        for (int i = 0; i < m; i++) {
            // This peels digits from the most significant end. For example, idx 7 with m=2 gives
            // 7/4 = 1 (G), then remainder 3 (T), restoring "GT".
            curind = (int) (idx / (Math.pow(4, m - i - 1)));
            idx -= curind * ((int) Math.pow(4, m - i - 1));
            pat += num2N(curind);
        }
        return pat;
    }

    /*
     * Method to generate all possible kMere strings
     *
     */

    private String[] kmere(int k) {
        int ns = (int) Math.pow(4, k);
        int i;
        String[] s;
        String kstring;
        s = new String[ns];
        // Position i holds the pattern whose calc_idx is i. calcMarkovProbs uses only the array's
        // length.
        for (i = 0; i < ns; i++) {
            kstring = calc_patt(i,k);
            s[i] = kstring;
        }
        return s;
    }

    public static void main(String[] args)throws IOException {
        // args[0] is the Markov k and args[1] is the word length m.
        int k = Integer.valueOf(args[0]).intValue();
        int motiflength = Integer.valueOf(args[1]).intValue();
        BinomEvaluatorMult SeqsToLoad0 = new BinomEvaluatorMult(motiflength, k,
            "../seq_0.tmp", 0);
        BinomEvaluatorMult SeqsToLoad1 = new BinomEvaluatorMult(motiflength, k,
            "../seq_1.tmp", 1);
        BinomEvaluatorMult SeqsToLoad2 = new BinomEvaluatorMult(motiflength, k,
            "../seq_2.tmp", 2);
        // The first two files are scored against the uniform background and the third against the
        // per-sequence Markov background.
        Hashtable<Integer, ArrayList> LoadedPvals0 = SeqsToLoad0.getHashArray(true);
        Hashtable<Integer, ArrayList> LoadedPvals1 = SeqsToLoad1.getHashArray(true);
        Hashtable<Integer, ArrayList> LoadedPvals2 = SeqsToLoad2.getHashArray(false);
        Enumeration getHash0 = LoadedPvals0.elements();
        Enumeration getHash1 = LoadedPvals1.elements();
        Enumeration getHash2 = LoadedPvals2.elements();
        double n123 = 0; double n1 = 0; double n2 = 0;
        int nci0 = 0; int nci1 = 0; int nci2 = 0;
        while (getHash0.hasMoreElements()) {
            ArrayList erval = (ArrayList) getHash0.nextElement();
            for (int z = 0; z < erval.size(); z++) {
                double cerv = (Double) erval.get(z);
                int curidx = (int) cerv;
                // The fractional part is the p-value. It is summed, and entries are counted per
                // file.
                n123 += (cerv - curidx);
                nci0++;
            }
        }
        System.out.println(" 1 Done");
        while (getHash1.hasMoreElements()) {
            ArrayList erval = (ArrayList) getHash1.nextElement();
            for (int z = 0; z < erval.size(); z++) {
                double cerv = (Double) erval.get(z);
                int curidx = (int) cerv;
                n1 += (cerv - curidx);
                nci1++;
            }
        }
        System.out.println(" 2 Done");
        while (getHash2.hasMoreElements()) {
            ArrayList erval = (ArrayList) getHash2.nextElement();
            for (int z = 0; z < erval.size(); z++) {
                double cerv = (Double) erval.get(z);
                int curidx = (int) cerv;
                n2 += (cerv - curidx);
                nci2++;
            }
        }
        System.out.println(" n123 " + n123 + " " + n1 + " " + n2);
        // The second line sets file 0's p-value sum and entry count beside the combined sums and
        // counts of files 1 and 2.
        System.out.println(" n123 " + n123 + " " + (n1 + n2) + " " + nci0 + " " + (nci1 + nci2));
    }
}
