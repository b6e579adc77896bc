# Source of app.exe: clang --target=x86_64-pc-windows-msvc -c app.s, then lld-link /debug /nodefaultlib /entry:main app.obj.
# nodebug.exe is the same link without /debug; x86.exe is a one-instruction i686 main linked with /machine:x86 /safeseh:no.
        .text
        .globl main
        .def main; .scl 2; .type 32; .endef
        .seh_proc main
main:
        pushq %rbx
        .seh_pushreg %rbx
        subq $32, %rsp
        .seh_stackalloc 32
        .seh_endprologue
        addq $32, %rsp
        popq %rbx
        retq
        .seh_endproc

        .def frame; .scl 2; .type 32; .endef
        .seh_proc frame
frame:
        pushq %rbp
        .seh_pushreg %rbp
        subq $0x1010, %rsp
        .seh_stackalloc 0x1010
        leaq 32(%rsp), %rbp
        .seh_setframe %rbp, 32
        movq %rsi, 48(%rbp)
        .seh_savereg %rsi, 80
        .seh_endprologue
        retq
        .seh_endproc

        .def saversp; .scl 2; .type 32; .endef
        .seh_proc saversp
saversp:
        subq $0x28, %rsp
        .seh_stackalloc 0x28
        movq %rdi, 16(%rsp)
        .seh_savereg %rdi, 16
        .seh_endprologue
        retq
        .seh_endproc

        .def trap; .scl 2; .type 32; .endef
        .seh_proc trap
trap:
        .seh_pushframe @code
        pushq %r12
        .seh_pushreg %r12
        .seh_endprologue
        retq
        .seh_endproc

        .def chained; .scl 2; .type 32; .endef
        .seh_proc chained
chained:
        pushq %r13
        .seh_pushreg %r13
        .seh_endprologue
        nop
        .seh_startchained
        subq $0x100000, %rsp
        .seh_stackalloc 0x100000
        .seh_endprologue
        nop
        .seh_endchained
        retq
        .seh_endproc
