/*
 * Renders PDB type records as C/C++-like declaration text and works out their byte sizes. The
 * constructor walks every type item once, keeping the finder up to date and recording the sizes of
 * complete class and union definitions so that forward references can be sized later. After that,
 * dumpData is the central dispatcher: it checks which kind a TypeData holds and hands off to the
 * pointer, array, modifier, function, class or primitive printer. Those printers resolve nested
 * type indexes through find and recurse back into dumpData. dumpFunction and demangle build
 * display names for functions, either from a symbol name plus its type or from the mangled name
 * alone, and the flags bits only change spacing, delimiters, return types and name tags.
 */
package com.dravovik.crashsight.symtabtool.pdb.types;

import com.dravovik.crashsight.symtabtool.common.Pair;
import com.dravovik.crashsight.symtabtool.common.utils.Log;
import com.dravovik.crashsight.symtabtool.pdb.common.Variant;
import com.dravovik.crashsight.symtabtool.pdb.common.VariantEnum;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ArgumentList;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ArrayType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ClassKind;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ClassType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.EnumerateType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.EnumerationType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.Item;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ItemFinder;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ItemInformation;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ItemIter;
import com.dravovik.crashsight.symtabtool.pdb.tpi.MemberFunctionType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ModifierType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.PFunctionAttributes;
import com.dravovik.crashsight.symtabtool.pdb.tpi.PointerMode;
import com.dravovik.crashsight.symtabtool.pdb.tpi.PointerType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.PrimitiveKind;
import com.dravovik.crashsight.symtabtool.pdb.tpi.PrimitiveType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.ProcedureType;
import com.dravovik.crashsight.symtabtool.pdb.tpi.TypeData;
import com.dravovik.crashsight.symtabtool.pdb.tpi.TypeEnum;
import com.dravovik.crashsight.symtabtool.pdb.tpi.TypeIndex;
import com.dravovik.crashsight.symtabtool.pdb.tpi.UnionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TypeDumper {

    /**
     * Must complete before any lookup, because finder is stored only after every item has been
     * passed to update. Only non-forward class and union records enter fwd, keyed by unique name,
     * and if two complete records share a unique name the later size wins. ptrSize is the size
     * reported for pointers-by-indirection, member functions and procedures.
     */
    public TypeDumper(ItemInformation information, long ptrSize, DumperFlags flags) {
        ItemIter iter = information.iter();
        ItemFinder finder = information.finder();
        fwd = new LinkedHashMap<>();

        Item item = null;
        while ((item = iter.next()) != null) {
            // The finder is fed every item in iteration order; this loop is the only place it is
            // updated before being kept in the field.
            finder.update(iter);
            TypeData data = item.parse();
            if (data.get(TypeEnum.Class) != null) {
                ClassType t = (ClassType) data.get(TypeEnum.Class);
                // Forward references are skipped, so fwd only ever holds sizes taken from full
                // definitions.
                if (!t.getProperties().forwardReference()) {
                    String name = t.getUniqueName();
                    fwd.put(name, t.getSize());
                }
            } else if (data.get(TypeEnum.Union) != null) {
                UnionType t = (UnionType) data.get(TypeEnum.Union);
                if (!t.getProperties().forwardReference()) {
                    String name = t.getUniqueName();
                    fwd.put(name, t.getSize());
                }
            }
        }

        this.finder = finder;
        this.ptrSize = ptrSize;
        this.flags = flags;
    }

    /**
     * Resolves an index through the finder and parses the record on each call; this class keeps no
     * cache of parsed records.
     */
    public TypeData find(TypeIndex type) {
        return finder.find(type.getIndex()).parse();
    }

    /**
     * A forward reference is sized from the complete definition with the same unique name gathered
     * in the constructor; when none was seen, it falls back to the reference's own size.
     */
    public long getClassSize(ClassType cls) {
        if (cls.getProperties().forwardReference()) {
            String name = cls.getUniqueName();
            return fwd.getOrDefault(name, cls.getSize());
        } else {
            return cls.getSize();
        }
    }

    /**
     * Same lookup as getClassSize, applied to unions.
     */
    public long getUnionSize(UnionType un) {
        if (un.getProperties().forwardReference()) {
            String name = un.getUniqueName();
            return fwd.getOrDefault(name, un.getSize());
        } else {
            return un.getSize();
        }
    }

    public long getTypeSize(TypeIndex type) {
        return getDataSize(find(type));
    }

    /**
     * Returns the byte size of a parsed type, or 0 for void, NoType, unsupported primitives,
     * unmatched enumerator variants and any kind not listed here, such as argument lists.
     * Enumerations and modifiers recurse into their underlying type, while classes and unions go
     * through the forward-reference lookup.
     */
    public long getDataSize(TypeData data) {
        if (data.get(TypeEnum.Primitive) != null) {
            PrimitiveType t = (PrimitiveType) data.get(TypeEnum.Primitive);
            // Any indirection makes the primitive a pointer, so its size is the constructor's
            // pointer width whatever its kind.
            if (t.getIndirection() != null) {
                return ptrSize;
            }

            PrimitiveKind kind = t.getKind();
            switch (kind) {
                case NoType:
                case Void:
                    return 0;

                case Char:
                case UChar:
                case RChar:
                case RChar8:
                case I8:
                case U8:
                case Bool8:
                    return 1;

                case WChar:
                case RChar16:
                case Short:
                case UShort:
                case I16:
                case U16:
                case F16:
                case Bool16:
                    return 2;

                case RChar32:
                case Long:
                case ULong:
                case I32:
                case U32:
                case F32:
                case F32PP:
                case Bool32:
                case HRESULT:
                    return 4;

                case Quad:
                case UQuad:
                case I64:
                case U64:
                case F64:
                case Complex32:
                case Bool64:
                    return 8;

                case Octa:
                case UOcta:
                case I128:
                case U128:
                case F128:
                case Complex64:
                    return 16;

                case F48:
                    return 6;

                case F80:
                    return 10;

                case Complex80:
                    return 20;

                case Complex128:
                    return 32;

                default: {
                    Log.error("Unsupported primitive type %d", kind);
                    break;
                }
            } /* switch */

        } else if (data.get(TypeEnum.Class) != null) {
            return getClassSize((ClassType) data.get(TypeEnum.Class));

        } else if (data.get(TypeEnum.MemberFunction) != null) {
            // Member function and procedure types are both sized at the pointer width.
            return ptrSize;

        } else if (data.get(TypeEnum.Procedure) != null) {
            return ptrSize;

        } else if (data.get(TypeEnum.Pointer) != null) {
            PointerType t = (PointerType) data.get(TypeEnum.Pointer);
            // Uses the size stored in the pointer record's own attributes rather than ptrSize.
            return t.getAttributes().size();

        } else if (data.get(TypeEnum.Array) != null) {
            ArrayType t = (ArrayType) data.get(TypeEnum.Array);
            // The last entry of the dimension list is taken as the array size; dumpArray treats
            // these entries as byte sizes.
            return t.getDimensions().get(t.getDimensions().size() - 1);

        } else if (data.get(TypeEnum.Union) != null) {
            return getUnionSize((UnionType) data.get(TypeEnum.Union));

        } else if (data.get(TypeEnum.Enumeration) != null) {
            EnumerationType t = (EnumerationType) data.get(TypeEnum.Enumeration);
            return getTypeSize(t.getUnderlyingType());

        } else if (data.get(TypeEnum.Enumerate) != null) {
            EnumerateType e = (EnumerateType) data.get(TypeEnum.Enumerate);
            // An enumerator's size follows the width of the integer variant holding its value, so
            // a U16 value gives 2; any other variant falls through to 0.
            Variant v = e.getValue();
            if (v.get(VariantEnum.I8) != null || v.get(VariantEnum.U8) != null) {
                return 1;
            } else if (v.get(VariantEnum.I16) != null || v.get(VariantEnum.U16) != null) {
                return 2;
            } else if (v.get(VariantEnum.I32) != null || v.get(VariantEnum.U32) != null) {
                return 4;
            } else if (v.get(VariantEnum.I64) != null || v.get(VariantEnum.U64) != null) {
                return 8;
            }

        } else if (data.get(TypeEnum.Modifier) != null) {
            ModifierType m = (ModifierType) data.get(TypeEnum.Modifier);
            return getTypeSize(m.getUnderlyingType());
        }

        return 0;
    }

    /**
     * Builds a function's display name from its symbol name and type index. An empty name gives a
     * placeholder, and index 0 means there is no type record, so the name is demangled instead. A
     * member function or procedure type produces a full signature: a const method returning int
     * with arguments int and char gives 'int name(int,char) const', and with flag bit 2 the
     * arguments are separated by ', '.
     */
    public PFuncName dumpFunction(String name, TypeIndex type) {
        if (name == null || name.isEmpty()) {
            return new PFuncName(new Undecorated("<name omitted>"), null);
        }

        if (type.getIndex() == 0) {
            return demangle(name);
        }

        TypeData data = find(type);
        if (data.containsKey(TypeEnum.MemberFunction)) {
            // Flag bit 1 drops the return type from the signature.
            boolean omitReturn = flags.intersects(1);
            Quaternion<Boolean, Boolean, String, String> parts =
                    dumpMethodParts((MemberFunctionType) data.get(TypeEnum.MemberFunction), omitReturn);

            // A static method has no this pointer, and dumpMethodParts sets const only when a this
            // pointer exists, so at most one of these qualifiers appears.
            String tstatic = parts.v1 ? "static " : "";
            String tconst = parts.v2 ? " const" : "";
            String func = String.format("%s%s%s(%s)%s", tstatic, fixReturn(parts.v3), name, parts.v4, tconst);
            return new PFuncName(new Undecorated(func), null);

        } else if (data.containsKey(TypeEnum.Procedure)) {
            Pair<String, String> parts =
                    dumpProcedureParts((ProcedureType) data.get(TypeEnum.Procedure), flags.intersects(1));

            String func = String.format("%s%s(%s)", fixReturn(parts.getKey()), name, parts.getValue());
            return new PFuncName(new Undecorated(func), null);
        }

        // Any other type kind keeps the bare name.
        Log.error("Function %s hasn't a function type", name);
        return new PFuncName(new Undecorated(name), null);
    }

    /**
     * Adds the separating space only when there is a return type, so an omitted return leaves the
     * name flush at the start.
     */
    public String fixReturn(String ret) {
        if (!ret.isEmpty()) {
            return ret + " ";
        } else {
            return ret;
        }
    }

    /**
     * Strips calling-convention text, access specifiers and '(void)' parameter lists from
     * demangled output, then collapses the double spaces the removals leave. For example, 'public:
     * int __cdecl Foo::bar(void)' becomes 'int  Foo::bar' after the removals and 'int Foo::bar'
     * after the collapse.
     */
    public String fixMangledName(String name) {
        name = name.replace("__cdecl", "");
        name = name.replace("public: ", "");
        name = name.replace("protected: ", "");
        name = name.replace("private: ", "");
        name = name.replace("(void)", "");
        name = name.replace("  ", " ");
        return name;
    }

    /**
     * Language is detected from a name built with Unknown, then the name is rebuilt with the
     * detected language before it is fixed and demangled. An undetected language returns
     * PFuncName.getUnknown straight away.
     */
    public PFuncName demangle(String name) {
        Name n = new Name(name, NameMangling.Mangled, Language.Unknown);
        Language lang = n.detectLanguage();
        if (lang == Language.Unknown) {
            return PFuncName.getUnknown(name);
        }

        n = new Name(name, NameMangling.Mangled, lang);
        n = Name.fixSymbolName(n);
        String demangled = n.demangle(DemangleOptions.complete());

        // Output identical to the input means nothing was demangled, so it is also reported as
        // unknown. A null result keeps the raw mangled name as an ordinary undecorated name.
        if (demangled != null) {
            if (demangled.equals(name)) {
                return PFuncName.getUnknown(demangled);
            } else {
                String sname = fixMangledName(demangled);
                return new PFuncName(new Undecorated(sname), null);
            }
        } else {
            Log.warn("Didn't manage to demangle %s", name);
            return new PFuncName(new Undecorated(name), null);
        }
    }

    /**
     * Returns an empty string for constructors and when returns are omitted; fixReturn then adds
     * no prefix. A null dump is also mapped to empty.
     */
    public String getReturnType(TypeIndex idx, PFunctionAttributes attrs, boolean omitReturn) {
        if (omitReturn || attrs.isConstructor()) {
            return "";
        } else {
            String ret = dumpIndex(idx);
            return (ret != null) ? ret : "";
        }
    }

    /**
     * Key is the return-type text and value is the argument text produced by dumpArgList through
     * dumpIndex.
     */
    public Pair<String, String> dumpProcedureParts(ProcedureType ptype, boolean omitReturn) {
        String ret = getReturnType(ptype.getReturnType(), ptype.getAttributes(), omitReturn);
        String args = dumpIndex(ptype.getArgumentList());
        return new Pair<String, String>(ret, args);
    }

    /**
     * Classifies a method's this-pointer type against its owning class, and accepts both orders of
     * wrapping. A pointer straight to the class is This. For a pointer to a modifier, or a
     * modifier of a pointer, ThisKind.newKind receives whether the class index matches and whether
     * the modifier is const. Anything else is NotThis.
     */
    public ThisKind checkThisType(TypeIndex this_type, TypeIndex current_class) {
        TypeData data = find(this_type);
        if (data.containsKey(TypeEnum.Pointer)) {
            PointerType ptr = (PointerType) data.get(TypeEnum.Pointer);
            // Indexes are compared numerically, so a match needs the pointer to refer to the very
            // record given as the class, not just one with an equal name.
            if (ptr.getUnderlyingType().getIndex() == current_class.getIndex()) {
                return ThisKind.This;
            }

            data = find(ptr.getUnderlyingType());
            if (data.containsKey(TypeEnum.Modifier)) {
                ModifierType modifier = (ModifierType) data.get(TypeEnum.Modifier);
                return ThisKind.newKind(modifier.getUnderlyingType().getIndex() == current_class.getIndex(), modifier.isConstant());
            }
            return ThisKind.NotThis;
        }

        if (data.containsKey(TypeEnum.Modifier)) {
            ModifierType modifier = (ModifierType) data.get(TypeEnum.Modifier);
            data = find(modifier.getUnderlyingType());
            if (data.containsKey(TypeEnum.Pointer)) {
                PointerType ptr = (PointerType) data.get(TypeEnum.Pointer);
                return ThisKind.newKind(ptr.getUnderlyingType().getIndex() == current_class.getIndex(),
                        modifier.isConstant());
            }
        }

        return ThisKind.NotThis;
    }

    /**
     * Returns static, const, return text and argument text, in that order. A null this-pointer
     * type marks the method static. When the this type is not recognised as the owning class, it
     * is dumped and placed first among the arguments so the signature still shows it. Otherwise
     * only its constness is kept, as the trailing const.
     */
    public Quaternion<Boolean, Boolean, String, String> dumpMethodParts(MemberFunctionType mtype, Boolean omitReturn) {
        String ret = getReturnType(mtype.getReturnType(), mtype.getAttributes(), omitReturn);
        String args = dumpIndex(mtype.getArgumentList());
        boolean tstatic = mtype.getThisPointerType() == null;
        boolean tconst = false;

        if (!tstatic) {
            TypeIndex this_type = mtype.getThisPointerType();
            ThisKind kind = checkThisType(this_type, mtype.getClassType());
            if (kind == ThisKind.NotThis) {
                String this_inner = dumpIndex(this_type);
                // Prevents a leading ', ' when the method has no other arguments.
                if (args.isEmpty()) {
                    args = this_inner;
                } else {
                    args = String.format("%s, %s", this_inner, args);
                    tconst = false;
                }
            } else {
                tconst = (kind == ThisKind.ConstThis);
            }
        }

        return new Quaternion<>(tstatic, tconst, ret, args);
    }

    /**
     * Renders pointer layers innermost first: dumpPtr builds the list outermost first, so it is
     * walked from the end. Each layer emits its pointee const, then its sigil, then its own const,
     * and flag bit 4 pads const with spaces on both sides. For example, an outer plain pointer and
     * an inner pointer to const give ' const**', which is trimmed to 'const**'.
     */
    public String dumpAttributes(List<PtrAttributes> attrs) {
        StringBuilder sb = new StringBuilder();
        for (int i = attrs.size() - 1; i >= 0; i--) {
            PtrAttributes attr = attrs.get(i);

            if (attr.isPointeeConst) {
                if (flags.intersects(4)) {
                    sb.append(" const ");
                } else {
                    sb.append(" const");
                }
            }

            if (attr.mode == PointerMode.Pointer) {
                sb.append("*");
            } else if (attr.mode == PointerMode.LValueReference) {
                sb.append("&");
            } else if (attr.mode == PointerMode.Member) {
                sb.append("::*");
            } else if (attr.mode == PointerMode.RValueReference) {
                sb.append("&&");
            }

            if (attr.isPointerConst) {
                if (flags.intersects(4)) {
                    sb.append(" const ");
                } else {
                    sb.append(" const");
                }
            }
        }

        return sb.toString().trim();
    }

    /**
     * Formats a pointer to member function as the return type, then the class and pointer sigils
     * in parentheses, then the arguments, for example 'int (class Foo*)(char)'. The return type is
     * always included here, whatever flag bit 1 says.
     */
    public String dumpMemberPtr(MemberFunctionType mem, List<PtrAttributes> attrs) {
        String dtype = dumpIndex(mem.getClassType());
        Quaternion<Boolean, Boolean, String, String> parts = dumpMethodParts(mem, false);
        String ret = parts.v3;
        String args = parts.v4;

        String final_tail = dumpAttributes(attrs);
        return String.format("%s(%s%s)(%s)", fixReturn(ret), dtype, final_tail, args);
    }

    /**
     * Same shape as a member pointer but without a class, for example 'void (*)(int)'.
     */
    public String dumpProcPtr(ProcedureType proc, List<PtrAttributes> attrs) {
        Pair<String, String> parts = dumpProcedureParts(proc, false);
        String ret = parts.getKey();
        String args = parts.getValue();

        String final_tail = dumpAttributes(attrs);
        return String.format("%s(%s)(%s)", fixReturn(ret), final_tail, args);
    }

    /**
     * Appends the pointer sigils to the dumped pointee text, and an empty pointee dump gives an
     * empty string. The space between them is dropped only when the sigils do not start with const
     * and either the pointee ends in * or & or flag bit 4 is clear, as for primitive pointers. By
     * default 'int' with '*' gives 'int*', 'int *' under flag bit 4, while 'char' with 'const**'
     * keeps its space as 'char const**'.
     */
    public String dumpOtherPtr(TypeData data, List<PtrAttributes> attrs) {
        String resp = dumpData(data);
        if (StringUtils.isEmpty(resp)) {
            return "";
        }

        String ptr = dumpAttributes(attrs);
        char lastChar = resp.charAt(resp.length() - 1);

        String space = " ";
        if (!ptr.startsWith("c") && (lastChar == '*' || lastChar == '&' || !flags.intersects(4))) {
            space = "";
        }

        return String.format("%s%s%s", resp, space, ptr);
    }

    public String dumpPtrHelper(List<PtrAttributes> attrs, TypeData inner_type) {
        if (inner_type.containsKey(TypeEnum.MemberFunction)) {
            return dumpMemberPtr((MemberFunctionType) inner_type.get(TypeEnum.MemberFunction), attrs);
        } else if (inner_type.containsKey(TypeEnum.Procedure)) {
            return dumpProcPtr((ProcedureType) inner_type.get(TypeEnum.Procedure), attrs);
        } else {
            return dumpOtherPtr(inner_type, attrs);
        }
    }

    /**
     * Walks down a chain of pointers, adding one attribute entry per layer, outermost first, until
     * the pointee is not a pointer; the loop ends only by returning. A const modifier met on the
     * way marks the pointee of the latest layer as const. pointee_const lets an enclosing const
     * modifier from dumpModifier reach the outermost layer.
     */
    public String dumpPtr(PointerType ptr, boolean pointee_const) {
        boolean pointee_const_final = ptr.getAttributes().isConst() || pointee_const;
        List<PtrAttributes> attrs = new ArrayList<>();
        attrs.add(new PtrAttributes(pointee_const_final, false, ptr.getAttributes().pointerMode()));

        TypeData inner_type = null;
        while (true) {
            inner_type = find(ptr.getUnderlyingType());

            if (inner_type.containsKey(TypeEnum.Pointer)) {
                ptr = (PointerType) inner_type.get(TypeEnum.Pointer);
                attrs.add(new PtrAttributes(ptr.getAttributes().isConst(), false,
                        ptr.getAttributes().pointerMode()));
            } else if (inner_type.containsKey(TypeEnum.Modifier)) {
                ModifierType modifier = (ModifierType) inner_type.get(TypeEnum.Modifier);
                // The modifier sits between this pointer and its target, so its constness belongs
                // to the pointee of the last recorded layer and overwrites the value set when that
                // layer was added.
                PtrAttributes attr = attrs.get(attrs.size() - 1);
                attr.isPointeeConst = modifier.isConstant();
                inner_type = find(modifier.getUnderlyingType());
                // A modifier may wrap another pointer, and in that case the walk continues with it
                // as a new layer.
                if (inner_type.containsKey(TypeEnum.Pointer)) {
                    ptr = (PointerType) inner_type.get(TypeEnum.Pointer);
                    attrs.add(new PtrAttributes(ptr.getAttributes().isConst(), false,
                            ptr.getAttributes().pointerMode()));
                } else {
                    return dumpPtrHelper(attrs, inner_type);
                }
            } else {
                return dumpPtrHelper(attrs, inner_type);
            }
        }
    }

    /**
     * Descends through nested array records, collecting the first dimension entry of each,
     * outermost first, and returns them with the innermost element type.
     */
    public Pair<List<Long>, TypeData> getArrayInfo(ArrayType array) {
        List<Long> dimensions = new ArrayList<>();
        dimensions.add(array.getDimensions().get(0));

        while (true) {
            TypeData data = find(array.getElementType());
            if (data.containsKey(TypeEnum.Array)) {
                array = (ArrayType) data.get(TypeEnum.Array);
                dimensions.add(array.getDimensions().get(0));
            } else {
                return new Pair<List<Long>, TypeData>(dimensions, data);
            }
        }
    }

    /**
     * Turns byte-size dimensions into element counts. Levels are processed innermost first, and
     * each is divided by the size of the level below it. For an int[3][4] the dimensions are 48
     * and 16 with element size 4: 16/4 gives [4], then 48/16 gives [3], and after reversing back
     * the text is 'int[3][4]'.
     */
    public String dumpArray(ArrayType array) {
        Pair<List<Long>, TypeData> pair = getArrayInfo(array);
        List<Long> dimensions = pair.getKey();
        TypeData element_data = pair.getValue();

        long element_size = getDataSize(element_data);
        Collections.reverse(dimensions);

        // A one-element array lets the lambda carry the running level size between steps, because
        // a captured local must be effectively final.
        final long[] current_el_size = new long[] {element_size};

        List<String> dimensionsStr = dimensions.stream().map(off -> {
            long size = off;

            String ret = "[]";
            // A zero element size, such as void or an unsized type, prints '[]' instead of
            // dividing; the next level then divides by this level's size.
            if (current_el_size[0] != 0) {
                ret = String.format("[%d]", size / current_el_size[0]);
            }

            current_el_size[0] = size;
            return ret;
        }).collect(Collectors.toList());

        Collections.reverse(dimensionsStr);

        String element = dumpData(element_data);
        return String.format("%s%s", element, StringUtils.join(dimensionsStr, ""));
    }

    /**
     * Const on a pointer is passed to dumpPtr as the outermost pointee const, and const on a
     * primitive goes to dumpPrimitive, so each places it itself. Other types get a 'const '
     * prefix, and a non-const modifier passes the underlying text through unchanged.
     */
    public String dumpModifier(ModifierType modifier) {
        TypeData type = find(modifier.getUnderlyingType());
        if (type.containsKey(TypeEnum.Pointer)) {
            return dumpPtr((PointerType) type.get(TypeEnum.Pointer), modifier.isConstant());
        } else if (type.containsKey(TypeEnum.Primitive)) {
            return dumpPrimitive((PrimitiveType) type.get(TypeEnum.Primitive), modifier.isConstant());
        } else {
            String res = dumpData(type);
            if (modifier.isConstant()) {
                return String.format("const %s", res);
            } else {
                return res;
            }
        }
    }

    /**
     * Flag bit 8 prints the bare name with no class, interface or struct tag.
     */
    public String dumpClass(ClassType cls) {
        if (flags.intersects(8)) {
            return cls.getName();
        }

        String tag = cls.getName();
        ClassKind kind = cls.getKind();
        if (kind == ClassKind.Class) {
            tag = "class";
        } else if (kind == ClassKind.Interface) {
            tag = "interface";
        } else if (kind == ClassKind.Struct) {
            tag = "struct";
        } else {
            Log.error("invalid class kind %s", kind.toString());
        }

        return String.format("%s %s", tag, cls.getName());
    }

    /**
     * Dumps each argument type index in order and joins the results with ',', or with ', ' under
     * flag bit 2; an empty list gives an empty string.
     */
    public String dumpArgList(ArgumentList args) {
        String delim;
        if (flags.intersects(2)) {
            delim = ", ";
        } else {
            delim = ",";
        }
        return StringUtils.join(args.getArguments().stream().map(a -> dumpIndex(a)).collect(Collectors.toList()), delim);
    }

    /**
     * Maps a primitive kind to its C/C++ spelling. Some kinds share a spelling, such as Octa and
     * I128 or F80 and F128, and kinds not listed return null.
     */
    public static String getPrimitiveString(PrimitiveKind kind) {
        switch (kind) {
            case NoType:
                return "<NoType>";
            case Void:
                return "void";
            case Char:
                return "signed char";
            case UChar:
                return "unsigned char";
            case RChar:
                return "char";
            case WChar:
                return "wchar_t";
            case RChar16:
                return "char16_t";
            case RChar32:
                return "char32_t";
            case RChar8:
                return "char8_t";
            case I8:
                return "int8_t";
            case U8:
                return "uint8_t";
            case Short:
                return "short";
            case UShort:
                return "unsigned short";
            case I16:
                return "int16_t";
            case U16:
                return "uint16_t";
            case Long:
                return "long";
            case ULong:
                return "unsigned long";
            case I32:
                return "int";
            case U32:
                return "unsigned int";
            case Quad:
                return "long long";
            case UQuad:
                return "unsigned long long";
            case I64:
                return "int64_t";
            case U64:
                return "uint64_t";
            case Octa:
            case I128:
                return "int128_t";
            case UOcta:
            case U128:
                return "uint128_t";
            case F16:
                return "float16_t";
            case F32:
                return "float";
            case F32PP:
                return "float";
            case F48:
                return "float48_t";
            case F64:
                return "double";
            case F80:
                return "long double";
            case F128:
                return "long double";
            case Complex32:
                return "complex<float>";
            case Complex64:
                return "complex<double>";
            case Complex80:
                return "complex<long double>";
            case Complex128:
                return "complex<long double>";
            case Bool8:
                return "bool";
            case Bool16:
                return "bool16_t";
            case Bool32:
                return "bool32_t";
            case Bool64:
                return "bool64_t";
            case HRESULT:
                return "HRESULT";
            default:
                return null;
        }
    }

    /**
     * Indirected primitives print as pointers with const after the name, as 'char const*', or
     * 'char const *' under flag bit 4. Direct ones put const first, as 'const int'.
     */
    public String dumpPrimitive(PrimitiveType prim, boolean is_const) {
        String name = getPrimitiveString(prim.getKind());

        if (name == null) {
            Log.error("Unsupported primitive type %s", prim.getKind().toString());

            // Stop processing on an unknown primitive kind.
            System.exit(0);
        }

        if (prim.getIndirection() != null) {
            if (flags.intersects(4)) {
                if (is_const) {
                    return String.format("%s const *", name);
                } else {
                    return String.format("%s *", name);
                }
            } else {
                if (is_const) {
                    return String.format("%s const*", name);
                } else {
                    return String.format("%s*", name);
                }
            }
        }

        if (is_const) {
            return String.format("const %s", name);
        } else {
            return name;
        }
    }

    /**
     * Every nested type reference in this class is resolved and printed through here.
     */
    public String dumpIndex(TypeIndex index) {
        return dumpData(find(index));
    }

    /**
     * With flag bit 8 the tag word is left off and only the name is printed.
     */
    public String dumpNamed(String type, String name) {
        if (flags.intersects(8)) {
            return name;
        } else {
            return String.format("%s %s", type, name);
        }
    }

    /**
     * Checks the kinds in a fixed order and uses the first match. Function types print with an
     * empty '()' where a name would go, for example 'int ()(char)'. A kind with no handler
     * produces a marker string holding the record's text rather than throwing.
     */
    public String dumpData(TypeData data) {
        if (data.containsKey(TypeEnum.Primitive)) {
            return dumpPrimitive((PrimitiveType) data.get(TypeEnum.Primitive), false);

        } else if (data.containsKey(TypeEnum.Class)) {
            return dumpClass((ClassType) data.get(TypeEnum.Class));

        } else if (data.containsKey(TypeEnum.MemberFunction)) {
            Quaternion<Boolean, Boolean, String, String> parts =
                    dumpMethodParts((MemberFunctionType) data.get(TypeEnum.MemberFunction), flags.intersects(1));
            String ret = parts.v3;
            String args = parts.v4;

            return String.format("%s()(%s)", fixReturn(ret), args);

        } else if (data.containsKey(TypeEnum.Procedure)) {
            Pair<String, String> parts =
                    dumpProcedureParts((ProcedureType) data.get(TypeEnum.Procedure), flags.intersects(1));
            return String.format("%s()(%s)", fixReturn(parts.getKey()), parts.getValue());

        } else if (data.containsKey(TypeEnum.ArgumentList)) {
            return dumpArgList((ArgumentList) data.get(TypeEnum.ArgumentList));

        } else if (data.containsKey(TypeEnum.Pointer)) {
            return dumpPtr((PointerType) data.get(TypeEnum.Pointer), false);

        } else if (data.containsKey(TypeEnum.Array)) {
            return dumpArray((ArrayType) data.get(TypeEnum.Array));

        } else if (data.containsKey(TypeEnum.Union)) {
            UnionType union = (UnionType) data.get(TypeEnum.Union);
            return dumpNamed("union", union.getName());

        } else if (data.containsKey(TypeEnum.Enumeration)) {
            EnumerationType e = (EnumerationType) data.get(TypeEnum.Enumeration);
            return dumpNamed("enum", e.getName());

        } else if (data.containsKey(TypeEnum.Enumerate)) {
            EnumerateType e = (EnumerateType) data.get(TypeEnum.Enumerate);
            return dumpNamed("enum class", e.getName());

        } else if (data.containsKey(TypeEnum.Modifier)) {
            return dumpModifier((ModifierType) data.get(TypeEnum.Modifier));

        } else {
            return String.format("unhandled type /* %s */", data);
        }
    }

    /**
     * Assigned at the end of the constructor, after the pass over all items, and used for every
     * index lookup.
     */
    ItemFinder finder;
    /**
     * Maps each unique name to the size of its complete class or union definition, for sizing
     * forward references.
     */
    Map<String, Long> fwd;
    long ptrSize;
    /**
     * Bit set tested with intersects: 1 omits return types, 2 adds a space after argument commas,
     * 4 changes const and pointer spacing, and 8 prints bare names.
     */
    DumperFlags flags;
}
