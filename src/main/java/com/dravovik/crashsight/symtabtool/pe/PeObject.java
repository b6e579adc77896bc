/*
 * Turns a Windows PE image, or the image found beside a PDB, into a symbol-file text with MODULE,
 * INFO CODE_ID and STACK CFI records built from its x64 exception data. The constructor reads the
 * whole file into a ParseBuffer, parses it as a PE and takes the debug id. load() then reads the
 * CPU and code id, runs processCfi, picks the output path and calls display. processCfi walks each
 * runtime function's chain of unwind infos and replays the unwind codes to build CFA and register
 * rules, using finalFrameSize for offsets saved relative to RSP. load only works after a
 * constructor that found a non-empty file, because pe stays null otherwise.
 */
package com.dravovik.crashsight.symtabtool.pe;

import com.dravovik.crashsight.symtabtool.common.CodeId;
import com.dravovik.crashsight.symtabtool.common.file.FileHelper;
import com.dravovik.crashsight.symtabtool.common.goblin.Goblin;
import com.dravovik.crashsight.symtabtool.common.utils.Log;
import com.dravovik.crashsight.symtabtool.common.utils.Utils;
import com.dravovik.crashsight.symtabtool.pdb.Cpu;
import com.dravovik.crashsight.symtabtool.pdb.stream.ParseBuffer;
import com.dravovik.crashsight.symtabtool.pe.header.Header;
import com.dravovik.crashsight.symtabtool.pe.header.OptionalHeader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class PeObject {
   boolean isStub;
   /**
    * Holds every byte of the image; unwind info is parsed from it by file offset, not by virtual
    * address.
    */
   ParseBuffer buffer;
   public PE pe;
   public String peFileName = "";
   Cpu cpu;
   String debugId = "";
   String codeId;
   String stack;
   public String symbolPath = "";
   String peName = "";
   public boolean useTempDir = false;
   public String appName = "";

   public static boolean isPeStub(PE pe) {
      return true;
   }

   public static PeObject parse(ParseBuffer buffer) {
      return new PeObject("", "");
   }

   /**
    * For type "PDB", the last four characters of the path are cut off before adding ".exe" or
    * ".dll". File.length() returns 0 for a missing file, so a missing file, an empty file or a read
    * error makes the constructor return early with pe left null.
    */
   public PeObject(String peFileName, String type) {
      this.peName = Paths.get(peFileName).getFileName().toString();
      File file;
      long length;
      if (type.equals("PDB")) {
         // The PE image is expected next to the PDB, as an .exe or else a .dll.
         file = new File(peFileName.substring(0, peFileName.length() - 4) + ".exe");
         length = file.length();
         if (length == 0L) {
            file = new File(peFileName.substring(0, peFileName.length() - 4) + ".dll");
            length = file.length();
            if (length == 0L) {
               return;
            }
         }
      } else {
         file = new File(peFileName);
         length = file.length();
         if (length == 0L) {
            return;
         }
      }

      byte[] bytes = new byte[(int)length];

      try (FileInputStream input = new FileInputStream(file)) {
         int read;
         // read may return fewer bytes than asked, so the loop advances offset until the array is
         // full or read returns -1 at end of stream.
         for(int offset = 0; offset < bytes.length && (read = input.read(bytes, offset, bytes.length - offset)) >= 0; offset += read) {
         }
      } catch (IOException e) {
         // A read error leaves pe null, as for a missing file, so load() fails.
         e.printStackTrace();
         return;
      }

      this.buffer = new ParseBuffer(bytes);
      this.pe = PE.parse(this.buffer);
      // appName is peName without its last extension, so in the PDB case it comes from the PDB's
      // name. A name with no dot is taken whole.
      this.appName = this.peName.contains(".") ? this.peName.substring(0, this.peName.lastIndexOf('.')) : this.peName;
      this.peFileName = peFileName;
      this.debugId = this.pe.getDebugId();
   }

   public boolean test(ParseBuffer buffer) {
      return Goblin.peek(buffer).getPe();
   }

   public String processCfi() {
      StringBuilder output = new StringBuilder();
      StringBuilder cfaRule = new StringBuilder();
      StringBuilder registerRules = new StringBuilder();
      Stack<UnwindCode> codeStack = new Stack<>();
      Section[] sections = this.pe.sections;
      // A null result tells load() to fail for this image.
      if (this.pe.exceptionData == null) {
         Log.error("Exception data is missing.");
         return null;
      }

      for(RuntimeFunction function : this.pe.exceptionData.findFunctions(this.buffer)) {
         // Entries that are all zero are skipped, and so are entries whose begin address is above
         // their end address.
         if ((function.beginAddr != 0L || function.endAddr != 0L || function.unwind_info_addr != 0L) && function.beginAddr <= function.endAddr) {
            int frameSize = this.finalFrameSize(function, sections);
            // The CFA starts 8 bytes above RSP, which covers the return address pushed by the
            // call.
            int cfaOffset = 8;
            cfaRule.delete(0, cfaRule.length());
            registerRules.delete(0, registerRules.length());
            RuntimeFunction current = function;
            int chainDepth = 0;
            // Each unwind info address is followed once, so a chain that loops back on itself ends
            // instead of spinning.
            Set<Long> visitedUnwindInfos = new HashSet<>();

            // Follow the chain of unwind infos for this function.
            while(true) {
               ++chainDepth;
               if (current == null) {
                  break;
               }

               if (!visitedUnwindInfos.add(current.unwind_info_addr)) {
                  break;
               }

               UnwindInfo info = new UnwindInfo();

               for(Section section : sections) {
                  if (section.is_in_section(current.unwind_info_addr, this.pe.fileAlignment)) {
                     // Raw data pointer rounded down to a 512-byte boundary.
                     long fileOffset = current.unwind_info_addr - section.virtualAddress + (section.pointerToRawData & -512L);
                     info.parse(this.buffer, fileOffset);
                     break;
                  }
               }

               // If no section holds the address, or no codes were read, the chain stops here.
               if (info.code_bytes == null) {
                  break;
               }

               int position = 0;

               while(position < info.code_bytes.length) {
                  UnwindCode code = new UnwindCode();
                  // parse returns the next read position, since one code can take more than one
                  // slot of the code bytes.
                  position = code.parse(info.code_bytes, position, info.frame_register);
                  codeStack.push(code);
               }

               // Unwind codes are replayed in reverse order.
               while(!codeStack.empty()) {
                  // Codes are stored with the last prolog step first, so popping replays the
                  // prolog from its start. For example, a first push of rbx moves cfaOffset from 8
                  // to 16 and gives the rule "rbx: .cfa 16 - ^".
                  UnwindCode code = codeStack.peek();
                  switch(code.operation) {
                     case PushNonVolatile:
                        cfaOffset += 8;
                        registerRules.append(" ").append(code.getRegisterName()).append(": .cfa ").append(cfaOffset).append(" - ^");
                        break;
                     case Alloc:
                        cfaOffset += code.offset;
                        break;
                     case SetFPRegister:
                        // The CFA is expressed from the frame register. With cfaOffset 48 and
                        // frame_register_offset 32, the rule becomes ".cfa: <frame register> 16
                        // +". setLength(0) keeps only the latest such rule.
                        int frameOffset = cfaOffset - info.frame_register_offset;
                        cfaRule.setLength(0);
                        cfaRule.append(".cfa: ").append(info.getFrameRegisterName()).append(" ").append(frameOffset).append(" +");
                        break;
                     case SaveNonVolatile:
                        if (code.sfo == StackFrameOffset.RSP) {
                           // The slot lies at RSP + offset after the whole prolog, and the CFA
                           // lies at RSP + frameSize. So with frameSize 56 and offset 16 the
                           // register sits at ".cfa 40 - ^".
                           registerRules.append(" ").append(code.getRegisterName()).append(": .cfa ").append(frameSize - code.offset).append(" - ^");
                        } else if (code.sfo == StackFrameOffset.FP) {
                           registerRules.append(" ").append(code.getRegisterName()).append(": ").append(info.getFrameRegisterName()).append(" ").append(code.offset - info.frame_register_offset).append(" + ^");
                        }
                        break;
                     case PushMachineFrame:
                        // The rules use the offset before the machine frame is counted. The frame
                        // adds 40 bytes, and 8 more when the code carries an error code.
                        registerRules.append(" $rsp: .cfa ").append(cfaOffset + 16).append(" - ^ .ra: .cfa ").append(cfaOffset + 40).append(" - ^");
                        cfaOffset += 40;
                        if (code.is_error) {
                           cfaOffset += 8;
                        }
                  }

                  codeStack.pop();
               }

               // A chained info continues the parent's prolog. cfaOffset, cfaRule and
               // registerRules keep building across the whole chain.
               current = info.chained_info;
            }

            if (cfaRule.length() == 0) {
               // When no frame register was set, the CFA stays relative to RSP at the summed
               // prolog size.
               cfaRule.append(".cfa: $rsp ").append(cfaOffset).append(" +");
            }

            // The INIT record covers the function's hex start address and its hex length. It
            // states the rule at entry, before any prolog step has run.
            output.append("STACK CFI INIT ").append(Long.toHexString(function.beginAddr)).append(" ").append(Long.toHexString(function.endAddr - function.beginAddr)).append(" .cfa: $rsp .ra: .cfa 8 - ^");
            output.append("\n");
            // The second record at the same start address holds the post-prolog rules gathered
            // above.
            output.append("STACK CFI ").append(Long.toHexString(function.beginAddr)).append(" ").append(cfaRule).append(registerRules);
            output.append("\n");
         }
      }

      return output.toString();
   }

   /**
    * Uses the same section lookup and file offset as processCfi. If no section matches, the
    * UnwindInfo is returned unparsed.
    */
   private UnwindInfo readUnwindInfo(RuntimeFunction function, Section[] sections) {
      UnwindInfo info = new UnwindInfo();

      for(Section section : sections) {
         if (section.is_in_section(function.unwind_info_addr, this.pe.fileAlignment)) {
            long fileOffset = function.unwind_info_addr - section.virtualAddress + (section.pointerToRawData & -512L);
            info.parse(this.buffer, fileOffset);
            break;
         }
      }

      return info;
   }

   // Total stack size allocated by the prolog, including the return address.
   private int finalFrameSize(RuntimeFunction function, Section[] sections) {
      // Counts the return address first. Only pushes, allocations and machine frames change the
      // size. For example, push rbp, push rbx and an alloc of 0x20 give 8 + 8 + 8 + 32 = 56.
      int frameSize = 8;
      RuntimeFunction current = function;
      Set<Long> visitedUnwindInfos = new HashSet<>();

      while(current != null) {
         if (!visitedUnwindInfos.add(current.unwind_info_addr)) {
            break;
         }

         UnwindInfo info = this.readUnwindInfo(current, sections);
         if (info.code_bytes == null) {
            break;
         }

         Stack<UnwindCode> codeStack = new Stack<>();
         int position = 0;

         while(position < info.code_bytes.length) {
            UnwindCode code = new UnwindCode();
            position = code.parse(info.code_bytes, position, info.frame_register);
            codeStack.push(code);
         }

         while(!codeStack.empty()) {
            UnwindCode code = codeStack.pop();
            switch(code.operation) {
               case PushNonVolatile:
                  frameSize += 8;
                  break;
               case Alloc:
                  frameSize += code.offset;
                  break;
               case PushMachineFrame:
                  frameSize += 40;
                  if (code.is_error) {
                     frameSize += 8;
                  }
            }
         }

         current = info.chained_info;
      }

      return frameSize;
   }

   public String getDebugId() {
      return this.debugId;
   }

   public CodeId getCodeId() {
      Header header = this.pe.getHeader();
      OptionalHeader optionalHeader = header.getOptionalHeader();
      long timeDateStamp = header.getCoffHeader().getTimeDateStamp();
      long sizeOfImage = optionalHeader.getWindowsFields().getSizeOfImage();
      // Both values are written in hex with no separator, the timestamp padded to eight digits. For
      // example, timestamp 0x5f3a1b2c and size 0x1a000 give "5f3a1b2c1a000".
      String value = String.format("%08x%x", timeDateStamp, sizeOfImage);
      return new CodeId(value);
   }

   public String getArch() {
      return this.cpu.toString();
   }

   /**
    * Steps run in order: CPU check, code id, debug id, CFI, output path, write. An X86 image, an
    * empty debug id or missing exception data each return false, and any exception is logged and
    * also returns false.
    */
   public boolean load() {
      try {
         Log.info("Begin to parse file: %s", this.peFileName);
         this.cpu = this.pe.getCpu();
         if (this.cpu.name().equals("X86")) {
            Log.error("X86 is not supported.");
            return false;
         } else {
            this.codeId = this.getCodeId().getInner();
            this.debugId = this.pe.getDebugId();
            if ("".equals(this.debugId)) {
               return false;
            } else {
               this.stack = this.processCfi();
               if (this.stack == null) {
                  return false;
               } else {
                  // This must run after getArch() has something to read, which is why cpu is set
                  // at the start of load.
                  this.symbolPath = this.peSymtabFileNameFormatter();
                  try (BufferedWriter writer = FileHelper.openFileWriter(new File(this.symbolPath))) {
                     this.display(writer);
                     assert writer != null;
                     writer.flush();
                  }

                  return true;
               }
            }
         }
      } catch (Exception e) {
         Log.error(e);
         return false;
      }
   }

   /**
    * Writes the MODULE line, then INFO CODE_ID only when a code id exists, then the CFI text.
    * Write errors are rethrown, so load() logs them and returns false.
    */
   public void display(BufferedWriter writer) {
      try {
         writer.write(String.format("MODULE windows %s %s %s\n", this.cpu, this.debugId, this.peName));
         if (this.codeId != null && !this.codeId.isEmpty()) {
            writer.write(String.format("INFO CODE_ID %s %s\n", this.codeId, this.peName));
         }

         writer.write(String.format("%s\n", this.stack));
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

   }

   private String peSymtabFileNameFormatter() {
      // The absolute path has a parent even for a bare file name.
      String directory = Paths.get(this.peFileName).toAbsolutePath().getParent().toString();
      if (this.useTempDir) {
         directory = System.getProperty("java.io.tmpdir");
      }

      this.appName = this.peName.contains(".") ? this.peName.substring(0, this.peName.lastIndexOf('.')) : this.peName;
      // The name takes the form crashsightSymbol&<arch>&<URL-encoded app name>&<debug id>.sym,
      // placed next to the input file or in the JVM temp directory.
      String fileName = "crashsightSymbol&" + this.getArch() + "&" + Utils.urlEncodeString(this.appName) + "&" + this.debugId + ".sym";
      return Paths.get(directory, fileName).toString();
   }
}
