/*
 * Holds two kinds of public constants, all assigned when the class is first initialised: int
 * fields with small values from 0 to 64, and int arrays of large literal numbers. No field or
 * block reads any other field, so nothing in the code ties a given index to a given array; a
 * caller must pair them itself. An index works only for an array with more entries than its value.
 * The class declares no methods, and its static blocks run once, top to bottom, when the class is
 * initialised.
 */
package app.ui.styleable;

/**
 * Styleable attribute arrays and the indices of their entries.
 */
public final class StyleableIds {
  /**
   * Each index field is a blank final. It gets its value in the first static block below and must
   * be assigned there exactly once, or compilation fails. None is initialised with a constant
   * expression where it is declared, so none is a compile-time constant. Other classes therefore
   * read the current value at run time instead of copying it in, and none can serve as a case
   * label in a switch elsewhere.
   */
  public static final int A0;
  public static final int A2;
  public static final int A3;
  public static final int A4;
  public static final int A5;
  public static final int A6;
  public static final int B0;
  public static final int B2;
  public static final int B3;
  public static final int B4;
  public static final int B5;
  public static final int B6;
  public static final int C0;
  public static final int C1;
  public static final int C2;
  public static final int C3;
  public static final int C4;
  public static final int C5;
  public static final int C6;
  /**
   * Values repeat across names: D, N, P, l and v all hold 0. Only the field name, never the
   * number, tells one index apart from another.
   */
  public static final int D;
  public static final int D0;
  public static final int D1;
  public static final int D2;
  public static final int D4;
  public static final int D6;
  public static final int E;
  public static final int E0;
  public static final int E2;
  public static final int E3;
  public static final int E4;
  public static final int E5;
  public static final int E6;
  public static final int F;
  public static final int F0;
  public static final int F1;
  public static final int F2;
  public static final int F3;
  public static final int F4;
  public static final int F5;
  public static final int F6;
  public static final int G;
  public static final int G0;
  public static final int G1;
  public static final int G2;
  public static final int G3;
  public static final int G4;
  public static final int G5;
  public static final int G6;
  public static final int H;
  public static final int H0;
  public static final int H1;
  public static final int H2;
  public static final int H4;
  public static final int H5;
  public static final int H6;
  public static final int I;
  public static final int I0;
  public static final int I1;
  public static final int I2;
  public static final int I5;
  public static final int I6;
  public static final int J;
  public static final int J0;
  public static final int J1;
  public static final int J2;
  public static final int J3;
  public static final int J5;
  public static final int J6;
  public static final int K0;
  public static final int K1;
  public static final int K2;
  public static final int K3;
  public static final int K5;
  public static final int K6;
  public static final int L0;
  public static final int L1;
  public static final int L2;
  public static final int L3;
  public static final int L5;
  public static final int L6;
  public static final int M0;
  public static final int M1;
  public static final int M2;
  public static final int M4;
  public static final int M5;
  public static final int M6;
  public static final int N;
  public static final int N0;
  public static final int N1;
  public static final int N2;
  public static final int N4;
  public static final int N5;
  public static final int N6;
  public static final int O0;
  public static final int O1;
  public static final int O2;
  public static final int O4;
  public static final int O5;
  public static final int O6;
  public static final int P;
  public static final int P0;
  public static final int P1;
  public static final int P2;
  public static final int P4;
  public static final int P5;
  public static final int P6;
  public static final int Q;
  public static final int Q0;
  public static final int Q1;
  public static final int Q2;
  public static final int Q4;
  public static final int Q5;
  public static final int Q6;
  public static final int R;
  public static final int R0;
  public static final int R1;
  public static final int R4;
  public static final int R6;
  public static final int S;
  public static final int S0;
  public static final int S1;
  public static final int S2;
  public static final int S4;
  public static final int S5;
  public static final int S6;
  public static final int T;
  public static final int T0;
  public static final int T1;
  public static final int T2;
  public static final int T4;
  public static final int T6;
  public static final int U;
  public static final int U0;
  public static final int U2;
  public static final int U5;
  public static final int U6;
  public static final int V;
  public static final int V0;
  public static final int V1;
  public static final int V5;
  public static final int V6;
  public static final int W;
  public static final int W0;
  public static final int W2;
  public static final int W3;
  public static final int W5;
  public static final int W6;
  public static final int X;
  public static final int X0;
  public static final int X1;
  public static final int X2;
  public static final int X3;
  public static final int X5;
  public static final int X6;
  public static final int Y;
  public static final int Y1;
  public static final int Y2;
  public static final int Y3;
  public static final int Y5;
  public static final int Y6;
  public static final int Z;
  public static final int Z0;
  public static final int Z2;
  public static final int Z3;
  public static final int Z5;
  public static final int Z6;
  /**
   * Lower-case fields follow the same blank-final rule. Java identifiers are case-sensitive, so a0
   * and A0 are two separate fields with unrelated values (11 and 17).
   */
  public static final int a0;
  public static final int a1;
  public static final int a3;
  public static final int a4;
  public static final int a6;
  public static final int a7;
  public static final int b0;
  public static final int b1;
  public static final int b3;
  public static final int b4;
  public static final int b6;
  public static final int b7;
  public static final int c0;
  public static final int c1;
  public static final int c2;
  public static final int c3;
  public static final int c4;
  public static final int c6;
  public static final int c7;
  public static final int d0;
  public static final int d1;
  public static final int d2;
  public static final int d3;
  public static final int d4;
  public static final int d5;
  public static final int d6;
  public static final int d7;
  public static final int e0;
  public static final int e1;
  public static final int e2;
  public static final int e4;
  public static final int e5;
  public static final int e6;
  public static final int e7;
  public static final int f0;
  public static final int f1;
  public static final int f3;
  public static final int f4;
  public static final int f5;
  public static final int f6;
  public static final int g3;
  public static final int g4;
  public static final int g5;
  public static final int g6;
  public static final int g7;
  public static final int h3;
  public static final int h5;
  public static final int h6;
  public static final int h7;
  public static final int i1;
  public static final int i3;
  public static final int i5;
  public static final int i6;
  public static final int i7;
  public static final int j0;
  public static final int j1;
  public static final int j3;
  public static final int j5;
  public static final int j6;
  public static final int k0;
  public static final int k3;
  public static final int k5;
  public static final int k6;
  public static final int l;
  public static final int l0;
  public static final int l1;
  public static final int l3;
  public static final int l5;
  public static final int l6;
  public static final int m;
  public static final int m0;
  public static final int m1;
  public static final int m3;
  public static final int m5;
  public static final int m6;
  public static final int n;
  public static final int n0;
  public static final int n1;
  public static final int n3;
  public static final int n5;
  public static final int n6;
  public static final int o;
  public static final int o0;
  public static final int o3;
  public static final int o5;
  public static final int o6;
  public static final int p;
  public static final int p0;
  public static final int p4;
  public static final int p5;
  public static final int p6;
  public static final int q;
  public static final int q0;
  public static final int q5;
  public static final int q6;
  public static final int r;
  public static final int r0;
  public static final int r3;
  public static final int r5;
  public static final int r6;
  public static final int s;
  public static final int s0;
  public static final int s3;
  public static final int s5;
  public static final int s6;
  public static final int t0;
  public static final int t5;
  public static final int t6;
  public static final int u0;
  public static final int u3;
  public static final int u5;
  public static final int u6;
  public static final int v;
  public static final int v0;
  public static final int v3;
  public static final int v4;
  public static final int v5;
  public static final int v6;
  public static final int w;
  public static final int w0;
  public static final int w2;
  public static final int w5;
  public static final int w6;
  public static final int x0;
  public static final int x3;
  public static final int x5;
  public static final int x6;
  public static final int y0;
  public static final int y2;
  public static final int y3;
  public static final int y4;
  public static final int y5;
  public static final int y6;
  public static final int z0;
  public static final int z2;
  public static final int z4;
  public static final int z5;
  public static final int z6;

  /**
   * a is the only array assigned in the same static block as the index fields, after the last of
   * them. It holds 29 entries, so its valid positions run from 0 to 28.
   */
  public static final int[] a;

  static {
    // Each assignment only stores a literal, so the order of the lines has no effect on the
    // results. Fields sharing a suffix often count up by one. For example, j0=0 through z0=16
    // continue as A0=17 through U0=37, then V0=39, W0=40 and X0=41. That run skips 38 and ends at
    // 41, which is the last position of a 42-entry array such as i0.
    A0 = 17;
    A2 = 2;
    A3 = 0;
    A4 = 2;
    A5 = 23;
    A6 = 32;
    B0 = 18;
    B2 = 3;
    B3 = 1;
    B4 = 3;
    B5 = 24;
    B6 = 33;
    C0 = 19;
    C1 = 0;
    C2 = 4;
    C3 = 2;
    C4 = 4;
    C5 = 25;
    C6 = 34;
    // D=0 through J=6 give seven consecutive positions. No field is named K, so this run stops at
    // 6.
    D = 0;
    D0 = 20;
    D1 = 1;
    D2 = 5;
    D4 = 5;
    D6 = 35;
    E = 1;
    E0 = 21;
    E2 = 6;
    E3 = 0;
    E4 = 6;
    // The suffix-5 run E5=0 to O5=10 goes on with P5=12 and Q5=14, skipping 11 and 13. Not every
    // position in that range has a named index.
    E5 = 0;
    E6 = 36;
    F = 2;
    F0 = 22;
    // F1=0 up to R1=12 count up by one. After that, S1=15 and T1=16 skip 13 and 14.
    F1 = 0;
    F2 = 7;
    F3 = 1;
    F4 = 7;
    F5 = 1;
    F6 = 37;
    G = 3;
    G0 = 23;
    G1 = 1;
    G2 = 8;
    G3 = 2;
    G4 = 8;
    G5 = 2;
    G6 = 38;
    H = 4;
    H0 = 24;
    H1 = 2;
    H2 = 9;
    H4 = 9;
    H5 = 3;
    H6 = 39;
    I = 5;
    I0 = 25;
    I1 = 3;
    I2 = 10;
    I5 = 4;
    I6 = 40;
    J = 6;
    J0 = 26;
    J1 = 4;
    J2 = 11;
    J3 = 0;
    J5 = 5;
    J6 = 41;
    K0 = 27;
    K1 = 5;
    K2 = 12;
    K3 = 1;
    K5 = 6;
    K6 = 42;
    L0 = 28;
    L1 = 6;
    L2 = 13;
    L3 = 2;
    L5 = 7;
    L6 = 43;
    M0 = 29;
    M1 = 7;
    M2 = 14;
    // M4=0 through T4=7 form an eight-position run. A4 to H4 hold 2 to 9, and a4 to g4 hold 4 to
    // 10. Equal numbers under one suffix, such as C4 and a4 both being 4, still name different
    // indices.
    M4 = 0;
    M5 = 8;
    M6 = 44;
    N = 0;
    N0 = 30;
    N1 = 8;
    N2 = 15;
    N4 = 1;
    N5 = 9;
    N6 = 45;
    O0 = 31;
    O1 = 9;
    O2 = 16;
    O4 = 2;
    O5 = 10;
    O6 = 46;
    // P=0 to Z=10 count up by one, and a0=11 to f0=16 carry the numbers on, so the two name
    // patterns together cover 0 to 16. z0 also holds 16, in the separate suffix-0 run that starts
    // at j0.
    P = 0;
    P0 = 32;
    P1 = 10;
    // O2=16 is followed by P2=19 and Q2=20. Positions 17 and 18 have no name in the suffix-2 run
    // that starts at A2=2.
    P2 = 19;
    P4 = 3;
    P5 = 12;
    P6 = 47;
    Q = 1;
    Q0 = 33;
    Q1 = 11;
    Q2 = 20;
    Q4 = 4;
    Q5 = 14;
    Q6 = 48;
    R = 2;
    R0 = 34;
    R1 = 12;
    R4 = 5;
    R6 = 49;
    S = 3;
    S0 = 35;
    S1 = 15;
    S2 = 0;
    S4 = 6;
    S5 = 0;
    S6 = 50;
    T = 4;
    T0 = 36;
    T1 = 16;
    T2 = 1;
    T4 = 7;
    T6 = 51;
    U = 5;
    U0 = 37;
    U2 = 2;
    U5 = 0;
    U6 = 52;
    V = 6;
    V0 = 39;
    V1 = 0;
    V5 = 1;
    V6 = 53;
    W = 7;
    W0 = 40;
    W2 = 1;
    W3 = 0;
    W5 = 2;
    W6 = 54;
    X = 8;
    X0 = 41;
    X1 = 0;
    X2 = 2;
    X3 = 1;
    X5 = 3;
    // W6=54 is followed by X6=57, leaving 55 and 56 unnamed. This suffix-6 run starts at a6=6,
    // passes z6=31 and A6=32, and carries on into a7=60 through e7=64.
    X6 = 57;
    Y = 9;
    Y1 = 1;
    Y2 = 3;
    Y3 = 2;
    Y5 = 4;
    Y6 = 58;
    Z = 10;
    Z0 = 0;
    Z2 = 4;
    Z3 = 3;
    Z5 = 5;
    Z6 = 59;
    a0 = 11;
    a1 = 1;
    a3 = 6;
    a4 = 4;
    a6 = 6;
    a7 = 60;
    b0 = 12;
    b1 = 2;
    b3 = 7;
    b4 = 5;
    b6 = 7;
    b7 = 61;
    c0 = 13;
    c1 = 3;
    c2 = 0;
    c3 = 8;
    c4 = 6;
    c6 = 8;
    c7 = 62;
    d0 = 14;
    d1 = 4;
    d2 = 1;
    d3 = 9;
    d4 = 7;
    // d5=0 through C5=25 give 26 consecutive values; A5=23, B5=24 and C5=25 are assigned earlier
    // in the block. That is the same count as the 26 entries of array c5, so each position 0 to 25
    // of an array that long has exactly one name in this run.
    d5 = 0;
    d6 = 9;
    d7 = 63;
    e0 = 15;
    e1 = 5;
    e2 = 2;
    e4 = 8;
    e5 = 1;
    e6 = 10;
    // e7=64 is the highest value of any index field. It is the last position of a 65-entry array
    // such as T5, and it is out of bounds for every shorter array, for example a with its 29
    // entries.
    e7 = 64;
    f0 = 16;
    f1 = 6;
    f3 = 0;
    f4 = 9;
    f5 = 2;
    f6 = 11;
    g3 = 1;
    g4 = 10;
    g5 = 3;
    g6 = 12;
    g7 = 0;
    h3 = 2;
    h5 = 4;
    h6 = 13;
    h7 = 1;
    i1 = 0;
    i3 = 3;
    i5 = 5;
    i6 = 14;
    i7 = 2;
    j0 = 0;
    j1 = 1;
    j3 = 4;
    j5 = 6;
    j6 = 15;
    k0 = 1;
    k3 = 5;
    k5 = 7;
    k6 = 16;
    // l=0 to s=7, and v=0 and w=1, are single-letter index fields that hold only positions.
    // Nothing in the code links them to the single-letter arrays declared later, such as t, u, x,
    // y and z.
    l = 0;
    l0 = 2;
    l1 = 0;
    l3 = 6;
    l5 = 8;
    l6 = 17;
    m = 1;
    m0 = 3;
    m1 = 1;
    m3 = 7;
    m5 = 9;
    m6 = 18;
    n = 2;
    n0 = 4;
    n1 = 2;
    n3 = 8;
    n5 = 10;
    n6 = 19;
    o = 3;
    o0 = 5;
    o3 = 9;
    o5 = 11;
    o6 = 20;
    p = 4;
    p0 = 6;
    p4 = 0;
    p5 = 12;
    p6 = 21;
    q = 5;
    q0 = 7;
    q5 = 13;
    q6 = 22;
    r = 6;
    r0 = 8;
    r3 = 0;
    r5 = 14;
    r6 = 23;
    s = 7;
    s0 = 9;
    s3 = 1;
    s5 = 15;
    s6 = 24;
    t0 = 10;
    t5 = 16;
    t6 = 25;
    u0 = 11;
    u3 = 0;
    u5 = 17;
    u6 = 26;
    v = 0;
    v0 = 12;
    v3 = 1;
    v4 = 0;
    v5 = 18;
    v6 = 27;
    w = 1;
    w0 = 13;
    w2 = 0;
    w5 = 19;
    w6 = 28;
    x0 = 14;
    x3 = 0;
    x5 = 20;
    x6 = 29;
    y0 = 15;
    y2 = 0;
    y3 = 1;
    y4 = 0;
    y5 = 21;
    y6 = 30;
    z0 = 16;
    z2 = 1;
    z4 = 1;
    z5 = 22;
    z6 = 31;
    // The entries fall in two numeric bands, values near 16.8 million and values near 2.13
    // billion; this array uses only the upper band, in ascending order. Upper-band values such as
    // 2130969499 in V2 stay below Integer.MAX_VALUE (2147483647), so each literal fits in an int
    // without overflow.
    a = new int[] { 2130968636, 2130968643, 2130968644, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795,
            2130968796, 2130968834, 2130968850, 2130968851, 2130968876, 2130968963, 2130968970, 2130968976,
            2130968977, 2130968980, 2130968994, 2130969012, 2130969122, 2130969202, 2130969249, 2130969256,
            2130969257, 2130969338, 2130969342, 2130969433, 2130969445
        };

  }

  /**
   * The array fields are final, which stops them from being reassigned but not from having their
   * elements written. Any code can change an entry, and every reader then sees the changed value.
   */
  public static final int[] b;

  static {
    // b holds a single value, so 0 is its only valid position. Any larger index would throw
    // ArrayIndexOutOfBoundsException on it. The same value also opens x1 and q2.
    b = new int[] { 16842931
        };
  }

  public static final int[] c;

  static {
    // c's only entry, 16843071, also leads h0 and appears inside larger arrays. Its position
    // depends on which array it is read from: 0 here and in h0, but 11 in s1.
    c = new int[] { 16843071
        };
  }

  public static final int[] d;

  static {
    // d has length 0, so no index, not even 0, is valid for it, and a loop over it runs zero
    // times. It is still a distinct object from any other empty array, so == will not match it to
    // one.
    d = new int[0];
  }

  public static final int[] e;

  static {
    // e shares its first two values, 2130968636 and 2130968643, with a, but its third value
    // differs. Positions in a therefore match positions in e only for 0 and 1.
    e = new int[] { 2130968636, 2130968643, 2130968752, 2130968963, 2130969342, 2130969445
        };

  }

  public static final int[] f;

  static {
    f = new int[] { 2130968896, 2130969000
        };

  }

  public static final int[] g;

  static {
    // g puts its one lower-band value first, ahead of seven upper-band values. That gives 8
    // entries and positions 0 to 7.
    g = new int[] { 16842994, 2130968690, 2130968691, 2130969111, 2130969112, 2130969198, 2130969302, 2130969304
        };

  }

  public static final int[] h;

  static {
    // h and W4 are separate array objects with identical contents. Arrays.equals reports them
    // equal while == does not, and a write into one leaves the other unchanged.
    h = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533
        };

  }

  public static final int[] i;

  static {
    // 16843161 sits at position 1 here but at position 0 in j and in X4, which holds nothing else.
    i = new int[] { 16842960, 16843161
        };

  }

  public static final int[] j;

  static {
    j = new int[] { 16843161, 16843849, 16843850, 16843851
        };

  }

  public static final int[] k;

  static {
    // k has 8 entries: three lower-band values at positions 0 to 2, then five upper-band values at
    // positions 3 to 7.
    k = new int[] { 16842964, 16843919, 16844096, 2130968876, 2130968897, 2130969101, 2130969102, 2130969332
        };

  }

  public static final int[] t;

  static {
    t = new int[] { 2130969326, 2130969327, 2130969329, 2130969330
        };

  }

  public static final int[] u;

  static {
    u = new int[] { 2130969098, 2130969099
        };

  }

  public static final int[] x;

  static {
    x = new int[] { 16843033, 2130969317, 2130969431, 2130969432
        };

  }

  public static final int[] y;

  static {
    y = new int[] { 16843074, 2130969427, 2130969428, 2130969429
        };

  }

  public static final int[] z;

  static {
    // z holds only lower-band values, seven of them. Its first value, 16842804, also opens A, i0,
    // f7, k7 and D3.
    z = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
        };

  }

  public static final int[] A;

  static {
    // A has 21 entries, so its valid positions are 0 to 20. An index above 20, such as A6=32,
    // would be out of bounds here.
    A = new int[] { 16842804, 2130968630, 2130968631, 2130968632, 2130968633, 2130968634, 2130968860, 2130968861,
            2130968862, 2130968863, 2130968865, 2130968866, 2130968867, 2130968868, 2130968920, 2130968944,
            2130968953, 2130969034, 2130969104, 2130969383, 2130969411
        };

  }

  public static final int[] B;

  static {
    // B has 127 entries, positions 0 to 126, so every index value in the class (at most 64) lies
    // in range for it. Its first two values are lower-band and the other 125 are upper-band.
    B = new int[] { 16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
            2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968612, 2130968613, 2130968614, 2130968615, 2130968616, 2130968629,
            2130968666, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968693, 2130968694,
            2130968707, 2130968716, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765,
            2130968766, 2130968773, 2130968774, 2130968781, 2130968806, 2130968847, 2130968848, 2130968849,
            2130968852, 2130968854, 2130968870, 2130968871, 2130968873, 2130968874, 2130968875, 2130968976,
            2130968991, 2130969107, 2130969108, 2130969109, 2130969110, 2130969113, 2130969114, 2130969115,
            2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969226, 2130969227,
            2130969228, 2130969248, 2130969250, 2130969261, 2130969263, 2130969264, 2130969265, 2130969283,
            2130969284, 2130969285, 2130969286, 2130969314, 2130969315, 2130969350, 2130969394, 2130969396,
            2130969397, 2130969398, 2130969400, 2130969401, 2130969402, 2130969403, 2130969406, 2130969407,
            2130969447, 2130969448, 2130969449, 2130969450, 2130969478, 2130969487, 2130969488, 2130969489,
            2130969490, 2130969491, 2130969492, 2130969493, 2130969494, 2130969495, 2130969496
        };

  }

  public static final int[] C;

  static {
    C = new int[] { 2130968637, 2130968647, 2130968649, 2130968978, 2130969155, 2130969208, 2130969477
        };

  }

  public static final int[] K;

  static {
    K = new int[] { 16843065, 2130968968, 2130968995, 2130969166, 2130969295, 2130969297, 2130969457, 2130969460,
            2130969462
        };

  }

  public static final int[] L;

  static {
    L = new int[] { 2130968645, 2130968876, 2130968908, 2130968909, 2130968910, 2130968911, 2130968912, 2130968971,
            2130969219, 2130969221, 2130969222
        };

  }

  public static final int[] M;

  static {
    M = new int[] { 2130969007
        };

  }

  public static final int[] O;

  static {
    // O repeats four of L's values (2130968645, 2130969219, 2130969221 and 2130969222) at other
    // positions. For example, 2130968645 is at 0 in L but at 2 in O.
    O = new int[] { 16843039, 16843840, 2130968645, 2130968656, 2130968657, 2130968658, 2130968659, 2130968660,
            2130968662, 2130968663, 2130968664, 2130968958, 2130969219, 2130969221, 2130969222, 2130969225,
            2130969289, 2130969292
        };

  }

  public static final int[] g0;

  static {
    // g0 holds one entry, as do M, v2, q7 and other single-entry arrays further down. For each of
    // these, only position 0 is valid.
    g0 = new int[] { 2130968617
        };

  }

  public static final int[] h0;

  static {
    h0 = new int[] { 16843071, 16843072, 2130968698, 2130968699, 2130968700, 2130968702, 2130968703, 2130968704,
            2130968797, 2130968798, 2130968800, 2130968801, 2130968803
        };

  }

  public static final int[] i0;

  static {
    // i0 has 42 entries, seven lower-band and then 35 upper-band. Its positions run 0 to 41, and
    // 41 is the top value of the suffix-0 index run.
    i0 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968710, 2130968711,
            2130968714, 2130968715, 2130968717, 2130968718, 2130968719, 2130968721, 2130968722, 2130968723,
            2130968724, 2130968725, 2130968726, 2130968727, 2130968732, 2130968733, 2130968734, 2130968736,
            2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968888,
            2130968969, 2130968981, 2130968985, 2130969272, 2130969289, 2130969292, 2130969299, 2130969408,
            2130969412
        };

  }

  public static final int[] Y0;

  static {
    Y0 = new int[] { 2130968709, 2130968728, 2130968729, 2130968730, 2130969287, 2130969305, 2130969306
        };

  }

  public static final int[] g1;

  static {
    g1 = new int[] { 2130968996, 2130968998, 2130968999
        };

  }

  public static final int[] h1;

  static {
    h1 = new int[] { 2130968741, 2130968744
        };

  }

  public static final int[] k1;

  static {
    k1 = new int[] { 2130968742, 2130969147, 2130969288
        };

  }

  public static final int[] o1;

  static {
    o1 = new int[] { 2130968756, 2130968757, 2130968804, 2130968899, 2130968900, 2130968901, 2130968902, 2130968903,
            2130968904, 2130968905, 2130969158, 2130969278, 2130969280, 2130969333, 2130969433, 2130969435,
            2130969436, 2130969446
        };

  }

  public static final int[] p1;

  static {
    p1 = new int[] { 2130969042, 2130969043
        };

  }

  public static final int[] q1;

  static {
    q1 = new int[] { 16843173, 16843551, 2130968618
        };

  }

  public static final int[] r1;

  static {
    r1 = new int[] { 16843015, 2130968688, 2130968695, 2130968696
        };

  }

  public static final int[] s1;

  static {
    // s1 has 110 entries. The value 16843551 sits at position 13 here.
    s1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968621, 2130968651,
            2130968652, 2130968653, 2130968706, 2130968786, 2130968787, 2130968859, 2130968924, 2130968925,
            2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933,
            2130968934, 2130968935, 2130968936, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942,
            2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051,
            2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059,
            2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067,
            2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075,
            2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083,
            2130969084, 2130969085, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092,
            2130969093, 2130969094, 2130969192, 2130969193, 2130969234, 2130969242, 2130969466, 2130969468,
            2130969479
        };

  }

  public static final int[] t1;

  static {
    t1 = new int[] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
            16843071, 16843072, 16843699, 16843700, 16843840, 2130968651, 2130968652, 2130968653, 2130968706,
            2130968783, 2130968786, 2130968787, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928,
            2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936,
            2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130969036, 2130969044, 2130969045,
            2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053,
            2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061,
            2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069,
            2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077,
            2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085,
            2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094,
            2130969097
        };

  }

  public static final int[] u1;

  static {
    u1 = new int[] { 2130968789, 2130969246
        };

  }

  public static final int[] v1;

  static {
    // v1 matches s1 through position 12, then inserts 16843189 and 16843190. As a result, 16843551
    // moves from position 13 in s1 to position 15 here, so a position worked out for one of these
    // arrays must not be reused for the other.
    v1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968621, 2130968651, 2130968652, 2130968653, 2130968706, 2130968786, 2130968787, 2130968846,
            2130968859, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930,
            2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968936, 2130968938, 2130968939,
            2130968940, 2130968941, 2130968942, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048,
            2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056,
            2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064,
            2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072,
            2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080,
            2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969087, 2130969088, 2130969089,
            2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969192, 2130969193, 2130969234,
            2130969242, 2130969466, 2130969468
        };

  }

  public static final int[] w1;

  static {
    w1 = new int[] { 2130969030, 2130969331
        };

  }

  public static final int[] x1;

  static {
    x1 = new int[] { 16842931, 2130969039, 2130969040, 2130969041, 2130969086, 2130969095, 2130969096
        };

  }

  public static final int[] y1;

  static {
    y1 = new int[] { 2130968628, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968835,
            2130968836
        };

  }

  public static final int[] z1;

  static {
    z1 = new int[] { 2130968626, 2130968627, 2130968650, 2130968759, 2130968864, 2130968957, 2130969313, 2130969415
        };

  }

  public static final int[] A1;

  static {
    A1 = new int[] { 2130968755, 2130968876, 2130968906, 2130968969, 2130969299, 2130969303
        };

  }

  public static final int[] B1;

  static {
    B1 = new int[] { 2130968654, 2130968655
        };

  }

  public static final int[] E1;

  static {
    E1 = new int[] { 16842766, 2130968645, 2130968646, 2130968665, 2130968876, 2130968888, 2130968913, 2130968914,
            2130968969, 2130968979, 2130969157, 2130969255, 2130969272, 2130969289, 2130969292, 2130969299,
            2130969474
        };

  }

  public static final int[] U1;

  static {
    // U1's only value equals B1's first value. U1[0] and B1[0] agree, and B1 has one more entry at
    // position 1.
    U1 = new int[] { 2130968654
        };

  }

  public static final int[] W1;

  static {
    W1 = new int[] { 2130969021, 2130969105
        };

  }

  public static final int[] Z1;

  static {
    // Z1's seven values rise by one each, from 2130968945 to 2130968951, so position p holds
    // 2130968945 plus p.
    Z1 = new int[] { 2130968945, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968951
        };

  }

  public static final int[] a2;

  static {
    a2 = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968943, 2130968952, 2130968953, 2130968954,
            2130969473
        };

  }

  public static final int[] b2;

  static {
    b2 = new int[] { 16843017, 16843264, 2130968955
        };

  }

  public static final int[] f2;

  static {
    f2 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051
        };

  }

  public static final int[] g2;

  static {
    g2 = new int[] { 16843173, 16844052
        };

  }

  public static final int[] h2;

  static {
    h2 = new int[] { 2130968620, 2130968682, 2130968805, 2130968825, 2130969217, 2130969273, 2130969274, 2130969275,
            2130969481
        };

  }

  public static final int[] i2;

  static {
    i2 = new int[] { 2130969219, 2130969221, 2130969222, 2130969225
        };

  }

  public static final int[] j2;

  static {
    // j2 holds 18 entries. k2 and m2 lack 16843552 and 16843553, so 2130968827 is at position 12
    // here but at position 10 in both of those.
    j2 = new int[] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968827, 2130968956, 2130969192, 2130969194, 2130969466, 2130969468
        };

  }

  public static final int[] k2;

  static {
    // k2 and m2 both have 20 entries and agree through position 15. After that, k2 holds
    // 2130969483 to 2130969486 and m2 holds 2130969482 to 2130969485, so 2130969483 is at 16 in k2
    // but at 17 in m2.
    k2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968827, 2130968956, 2130969192, 2130969194, 2130969466, 2130969468, 2130969483,
            2130969484, 2130969485, 2130969486
        };

  }

  public static final int[] l2;

  static {
    l2 = new int[] { 2130968827, 2130968859, 2130968956, 2130969028, 2130969194, 2130969234, 2130969236, 2130969237,
            2130969238, 2130969239, 2130969307, 2130969466
        };

  }

  public static final int[] m2;

  static {
    m2 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968827, 2130968956, 2130969192, 2130969194, 2130969466, 2130969468, 2130969482,
            2130969483, 2130969484, 2130969485
        };

  }

  public static final int[] n2;

  static {
    n2 = new int[] { 2130968956, 2130969194, 2130969195, 2130969196, 2130969210, 2130969212, 2130969213, 2130969470,
            2130969471, 2130969472
        };

  }

  public static final int[] o2;

  static {
    o2 = new int[] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968651, 2130968652, 2130968653, 2130968706, 2130968786, 2130968787, 2130969044, 2130969045,
            2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053,
            2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061,
            2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069,
            2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969076, 2130969077, 2130969078,
            2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969087,
            2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969156,
            2130969160, 2130969165, 2130969169
        };

  }

  public static final int[] p2;

  static {
    p2 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968851, 2130968853, 2130969161, 2130969298
        };

  }

  public static final int[] q2;

  static {
    q2 = new int[] { 16842931, 16842996, 16842997, 16843137
        };

  }

  public static final int[] r2;

  static {
    r2 = new int[] { 2130968993, 2130968997
        };

  }

  public static final int[] s2;

  static {
    s2 = new int[] { 16843436, 16843437
        };

  }

  public static final int[] t2;

  static {
    t2 = new int[] { 2130968638, 2130968639, 2130968640, 2130968641
        };

  }

  public static final int[] u2;

  static {
    u2 = new int[] { 2130969124, 2130969125, 2130969126, 2130969127, 2130969128
        };

  }

  public static final int[] v2;

  static {
    v2 = new int[] { 16843296
        };

  }

  public static final int[] x2;

  static {
    x2 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968645, 2130968646, 2130968813,
            2130968876, 2130968980, 2130968982, 2130968983, 2130968984, 2130968986, 2130968987, 2130969272,
            2130969289, 2130969292, 2130969334, 2130969335
        };

  }

  public static final int[] R2;

  static {
    R2 = new int[] { 2130968708, 2130969287, 2130969306
        };

  }

  public static final int[] V2;

  static {
    V2 = new int[] { 16843277, 2130968837, 2130968838, 2130968839, 2130968840, 2130969207, 2130969262, 2130969497,
            2130969498, 2130969499
        };

  }

  public static final int[] e3;

  static {
    e3 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969005, 2130969014, 2130969015, 2130969022,
            2130969023, 2130969027
        };

  }

  public static final int[] p3;

  static {
    p3 = new int[] { 16843237, 2130968701, 2130968710, 2130968712, 2130968713, 2130968714, 2130969272, 2130969289,
            2130969292, 2130969328, 2130969334, 2130969335
        };

  }

  public static final int[] q3;

  static {
    // q3 and t3 hold the same two values in the same order but are separate objects, so a write
    // through one is not seen through the other. a5 holds only their second value.
    q3 = new int[] { 2130968695, 2130969475
        };

  }

  public static final int[] t3;

  static {
    t3 = new int[] { 2130968695, 2130969475
        };

  }

  public static final int[] w3;

  static {
    // w3's two values, 2130969289 and 2130969292, also appear as an adjacent pair in O, i0, E1,
    // i4, p3, x2, I4 and T5. Their position varies, for example 7 in p3 and 37 in i0.
    w3 = new int[] { 2130969289, 2130969292
        };

  }

  public static final int[] z3;

  static {
    // z3 and D3 both have three entries and differ only at position 0. Positions 1 and 2 hold the
    // same values in both.
    z3 = new int[] { 16843958, 16844159, 2130969104
        };

  }

  public static final int[] D3;

  static {
    D3 = new int[] { 16842804, 16844159, 2130969104
        };

  }

  public static final int[] H3;

  static {
    H3 = new int[] { 2130968743, 2130969029
        };

  }

  public static final int[] I3;

  static {
    I3 = new int[] { 2130969201, 2130969339, 2130969434
        };

  }

  public static final int[] M3;

  static {
    M3 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232
        };

  }

  public static final int[] N3;

  static {
    N3 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968619, 2130968790,
            2130968986, 2130968987, 2130969209, 2130969296, 2130969452
        };

  }

  public static final int[] O3;

  static {
    O3 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969254, 2130969336
        };

  }

  public static final int[] P3;

  static {
    P3 = new int[] { 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175
        };

  }

  public static final int[] Q3;

  static {
    Q3 = new int[] { 2130968621, 2130968859, 2130969191, 2130969193, 2130969234, 2130969466
        };

  }

  public static final int[] R3;

  static {
    R3 = new int[] { 2130969211, 2130969214
        };

  }

  public static final int[] S3;

  static {
    S3 = new int[] { 2130968624, 2130968826, 2130969036, 2130969177, 2130969192, 2130969300
        };

  }

  public static final int[] T3;

  static {
    T3 = new int[] { 2130968841, 2130969037
        };

  }

  public static final int[] U3;

  static {
    U3 = new int[] { 2130969380, 2130969381, 2130969382
        };

  }

  public static final int[] V3;

  static {
    V3 = new int[] { 2130968645, 2130968876, 2130969004, 2130969009, 2130969010, 2130969013, 2130969025, 2130969026,
            2130969027, 2130969033, 2130969162
        };

  }

  public static final int[] h4;

  static {
    h4 = new int[] { 2130968962, 2130969163
        };

  }

  public static final int[] i4;

  static {
    i4 = new int[] { 16842964, 16842973, 16843039, 2130968876, 2130968962, 2130969004, 2130969006, 2130969008,
            2130969009, 2130969010, 2130969011, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018,
            2130969019, 2130969020, 2130969024, 2130969027, 2130969162, 2130969289, 2130969292
        };

  }

  public static final int[] j4;

  static {
    j4 = new int[] { 2130968740, 2130969379
        };

  }

  public static final int[] k4;

  static {
    k4 = new int[] { 2130968855, 2130968857, 2130968858, 2130969103, 2130969152, 2130969159, 2130969197, 2130969205,
            2130969215, 2130969453, 2130969454, 2130969455
        };

  }

  public static final int[] l4;

  static {
    l4 = new int[] { 16843126, 16843465, 2130969216
        };

  }

  public static final int[] m4;

  static {
    m4 = new int[] { 2130969325
        };

  }

  public static final int[] n4;

  static {
    n4 = new int[] { 16842972, 16843551, 2130969075, 2130969192, 2130969479
        };

  }

  public static final int[] o4;

  static {
    o4 = new int[] { 2130969147
        };

  }

  public static final int[] q4;

  static {
    q4 = new int[] { 2130969167, 2130969476
        };

  }

  public static final int[] r4;

  static {
    r4 = new int[] { 2130969218, 2130969224
        };

  }

  public static final int[] s4;

  static {
    s4 = new int[] { 16842948, 16842987, 16842993, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919,
            2130969038, 2130969271, 2130969312, 2130969318
        };

  }

  public static final int[] t4;

  static {
    t4 = new int[] { 2130969001
        };

  }

  public static final int[] u4;

  static {
    u4 = new int[] { 2130968661
        };

  }

  public static final int[] w4;

  static {
    w4 = new int[] { 16842970, 16843039, 16843296, 16843364, 2130968745, 2130968782, 2130968842, 2130968959,
            2130968988, 2130969035, 2130969258, 2130969259, 2130969281, 2130969282, 2130969337, 2130969346,
            2130969480
        };

  }

  public static final int[] x4;

  static {
    x4 = new int[] { 2130968808, 2130968809, 2130968810, 2130968811, 2130968812, 2130968814, 2130968815, 2130968816,
            2130968817, 2130968818
        };

  }

  public static final int[] I4;

  static {
    I4 = new int[] { 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968803, 2130969289,
            2130969292, 2130969334, 2130969335
        };

  }

  public static final int[] J4;

  static {
    J4 = new int[] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130968960, 2130968961, 2130969031, 2130969032,
            2130969416, 2130969417, 2130969418, 2130969419, 2130969420, 2130969424, 2130969425, 2130969426,
            2130969430, 2130969457, 2130969458, 2130969459, 2130969461
        };

  }

  public static final int[] K4;

  static {
    K4 = new int[] { 2130969309, 2130969310, 2130969311
        };

  }

  public static final int[] L4;

  static {
    L4 = new int[] { 16843039, 2130968610, 2130968622, 2130968642, 2130968645, 2130968646, 2130968876, 2130969153
        };

  }

  public static final int[] U4;

  static {
    U4 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969249
        };

  }

  public static final int[] V4;

  static {
    V4 = new int[] { 16842960, 2130968788
        };

  }

  public static final int[] W4;

  static {
    W4 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533
        };

  }

  public static final int[] X4;

  static {
    X4 = new int[] { 16843161
        };

  }

  public static final int[] Y4;

  static {
    Y4 = new int[] { 2130968843
        };

  }

  public static final int[] Z4;

  static {
    Z4 = new int[] { 16843044, 16843045, 16843074, 2130969301, 2130969316, 2130969348, 2130969349, 2130969351,
            2130969421, 2130969422, 2130969423, 2130969456, 2130969463, 2130969464
        };

  }

  public static final int[] a5;

  static {
    a5 = new int[] { 2130969475
        };

  }

  public static final int[] b5;

  static {
    b5 = new int[] { 16842754, 16842994, 16843087
        };

  }

  public static final int[] c5;

  static {
    // c5 has 26 upper-band entries, positions 0 to 25, written in ascending order.
    c5 = new int[] { 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359,
            2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367,
            2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969376,
            2130969377, 2130969378
        };

  }

  public static final int[] D5;

  static {
    // D5 has 16 entries: twelve lower-band values first, then four upper-band values. All four of
    // those upper-band values also occur in A, at other positions.
    D5 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130968944, 2130968953, 2130969383, 2130969411
        };

  }

  public static final int[] R5;

  static {
    R5 = new int[] { 2130969409
        };

  }

  public static final int[] T5;

  static {
    // T5 has 65 entries, five lower-band ones first. Its last position, 64, equals the highest
    // index value in the class.
    T5 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 2130968671, 2130968672, 2130968673, 2130968674,
            2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968819,
            2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130968880, 2130968881, 2130968882,
            2130968883, 2130968884, 2130968885, 2130968889, 2130968890, 2130968891, 2130968892, 2130968893,
            2130968894, 2130968895, 2130968898, 2130968964, 2130968965, 2130968966, 2130968967, 2130968972,
            2130968973, 2130968974, 2130968975, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233,
            2130969243, 2130969244, 2130969245, 2130969251, 2130969252, 2130969253, 2130969289, 2130969292,
            2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969343, 2130969344, 2130969345
        };

  }

  public static final int[] f7;

  static {
    f7 = new int[] { 16842804, 2130968886, 2130968887
        };

  }

  public static final int[] j7;

  static {
    // j7 has 30 entries and shares six consecutive values, 2130968791 to 2130968796, with a. Those
    // values sit at positions 5 to 10 here but at 3 to 8 in a.
    j7 = new int[] { 16842927, 16843072, 2130968689, 2130968753, 2130968754, 2130968791, 2130968792, 2130968793,
            2130968794, 2130968795, 2130968796, 2130969122, 2130969123, 2130969154, 2130969162, 2130969199,
            2130969200, 2130969249, 2130969338, 2130969340, 2130969341, 2130969433, 2130969437, 2130969438,
            2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444
        };

  }

  public static final int[] k7;

  static {
    k7 = new int[] { 16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968645
        };

  }

  public static final int[] l7;

  static {
    // l7's eleven entries equal j2's positions 1 to 11 in the same order, so each value sits one
    // place lower here than in j2.
    l7 = new int[] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840
        };

  }

  public static final int[] m7;

  static {
    m7 = new int[] { 16842960, 2130968635, 2130968784, 2130968785, 2130968872, 2130969037, 2130969189, 2130969234,
            2130969319, 2130969465, 2130969467
        };

  }

  public static final int[] n7;

  static {
    n7 = new int[] { 2130968788, 2130969267, 2130969268, 2130969269, 2130969270
        };

  }

  public static final int[] o7;

  static {
    o7 = new int[] { 16842752, 16842970, 2130969220, 2130969223, 2130969413
        };

  }

  public static final int[] p7;

  static {
    p7 = new int[] { 16842964, 2130968645, 2130968646
        };

  }

  public static final int[] q7;

  static {
    // q7's only value, 16842948, is also the first entry of s1, t1, v1, o2 and s4.
    q7 = new int[] { 16842948
        };

  }

  public static final int[] r7;

  static {
    // r7 is the last array assigned. No static block reads another field, so adding or moving a
    // block changes no value assigned elsewhere.
    r7 = new int[] { 16842960, 16842994, 16842995
        };

  }
}
