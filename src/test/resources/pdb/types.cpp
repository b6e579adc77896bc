// Source of tpi.bin: clang --target=x86_64-pc-windows-msvc -g -gcodeview -c types.cpp,
// lld-link /debug /nodefaultlib /entry:main types.obj, llvm-pdbutil export --stream=2 --out=tpi.bin types.pdb
struct Fwd;
union Un;
struct Point {
    int x, y;
    int get(int a, char b) const;
    static int make();
};
int Point::get(int a, char b) const { return x + a + b; }
int Point::make() { return 1; }
int add(int a, char b) { return a + b; }

Fwd *fwdPtr;
Un *unPtr;
struct Fwd { long long a; char b[8]; } fwdObj;
union Un { int i; double d; } unObj;
enum Color { Red, Green = 300 } color;
const char *constCharPtr;
extern char *const constPtr = (char *) 1;
int (*arrayPtr)[4];
int Point::*memberPtr = &Point::y;
int &intRef = fwdObj.b[0] ? unObj.i : unObj.i;
int grid[3][4];

int main() { return Point::make() + add(1, 2) + grid[0][0] + *constPtr; }
