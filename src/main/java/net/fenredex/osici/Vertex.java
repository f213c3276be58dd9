package net.fenredex.osici;

// A corner, texture coordinate or normal of a Face; Face only holds and prints it.
class Vertex {
}
