package net.fenredex.osici;

class Face {
    int g;              // group number
    int s;              // smoothing group
    Vertex v1,v2,v3;    // vertices of face
    Vertex vt1,vt2,vt3; // texture coords at each vertex
    Vertex vn1,vn2,vn3; // normal for each vertex
    float fn1,fn2,fn3;

    // group and s1 are not stored; g and s stay 0
    Face(int group, int s1, Vertex a, Vertex b, Vertex c, Vertex ta, Vertex tb, Vertex tc, Vertex na,Vertex nb,Vertex nc)
    {
        v1 = a;
        v2 = b;
        v3 = c;
        vt1 = ta;
        vt2 = tb;
        vt3 = tc;
        vn1 = na;
        vn2 = nb;
        vn3 = nc;
    }

    /**
     * Always returns 0; the argument is unused.
     */
    public float dist(Vertex v)
    {
        return 0;
    }
    
    public String toString()
    {
        // g and s always print as 0, since the constructor never sets them.
        return g + " " + s + " [ " + v1 + ", " + v2 + ", " + v3 + "]\n[ " + vt1 + ", " + vt2 + ", " + vt3 + "]\n[ " + vn1 + ", " + vn2 + ", " + vn3 + "]";
    }
}
