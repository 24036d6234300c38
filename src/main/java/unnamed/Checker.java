/*
 * Tests whether a BigNumber is prime. isLegal first rejects numbers divisible by entries 1 to 49
 * of BigNumber.smallPrimes. isValidChain then raises bases from a static table to a power q modulo
 * u, where q comes from u - 1 by right shifts, and compares the results with one and u - 1. init
 * must run before isValidChain reads the table, and reset drops it until init runs again.
 */
package unnamed;

/**
 * Проверка чисел на простоту.<br>
 */
public class Checker {

    private final static BigNumber FIRST_CODE = BigNumber.fromInt(2);

    private static BigNumber[] codeTable;

    private Checker() {
    }

    /** Инициализация внутренней таблицы для вычислений */
    public static void init() {
        // The table is built once; later calls return at once until reset clears it.
        if (codeTable != null)
            return;
        codeTable = new BigNumber[50];
        codeTable[0] = FIRST_CODE;
        for (int i = 0; i < 50; ++i)
            codeTable[i] = BigNumber.fromInt(BigNumber.smallPrimes[i]);
    }

    /** Освобождение памяти занятой таблицей */
    public static void reset() {
        codeTable = null;
    }

    /**
     * Проверка простоты числа<br>
     *
     * @param u число для проверки
     * @return true - простое, false - возможно составное
     */
    public static boolean isValidChain(BigNumber u) throws InterruptedException {
        // Two separate copies of u - 1 are needed because q is shifted in place below, while u1
        // must keep u - 1 for the comparisons.
        final BigNumber u1 = u.decrement();
        final BigNumber q = u.decrement();

        int qe = q.lowBitsAnd(7);
        // Index of the first base to check
        int start = 1;
        int y;
        if (qe != 0) {
            q.shiftRight(1);
            BigNumber xn;
            xn = FIRST_CODE.modPow(q, u);
            if (qe == 6) {
                if (!xn.isOne())
                    return false;
                else
                    y = 1;
            } else if (!xn.sameValue(u1))
                return false;
            else if (qe == 4) {
                q.shiftRight(1);
                y = 2;
            } else
                y = 1;
        } else {
            BigNumber xn;
            q.shiftRight(2);
            xn = FIRST_CODE.modPow(q, u);
            if (xn.isOne())
                start = 0;
            else if (!xn.sameValue(u1))
                return false;
            int z = q.hashDigits();
            q.shiftRight(z);
            y = z + 2;
        }

        // Tests table entries from start through 12. start drops to 0 only when FIRST_CODE to the
        // power q is one in the branch where qe is zero.
        for (int i = start; i < 13; ++i) {
            BigNumber x = codeTable[i].modPow(q, u);
            if (!x.isOne() && !x.sameValue(u1)) {
                int t;
                // Squares x up to y - 1 times. Reaching u1 passes this base, reaching one first
                // fails, and using up all squarings also fails.
                for (t = 0; t < y - 1; ++t) {
                    x = x.modPow(FIRST_CODE, u);
                    if (x.sameValue(u1))
                        break;
                    if (x.isOne())
                        return false;
                }
                if (t == y - 1)
                    return false;
            }
        }
        return true;
    }

    /**
     * Проверка простоты числа<br>
     *
     * @param u число для проверки
     * @return true - простое, false - составное
     */
    public static boolean isLegal(BigNumber u) throws InterruptedException {
        for (int i = 1; i < 50; ++i) {
            if (u.isDivisibleBy(BigNumber.smallPrimes[i]))
                return false;
        }
        if (!isValidChain(u))
            return false;
        return true;
    }
}
