package unnamed;

// 脚本解释器类 - Script interpreter class

public final class ScriptInterpreter {
	
	// 操作数计数器 - Operand counter
	private static int operandCount = 0;
	// 全局标量寄存器 - Global scalar registers
	private static int[] scalarRegs;
	// 结果寄存器 - Result registers
	private static int[] resultRegs;
	// 操作数数组 - Operand value array
	private static int[] operands;
	// 操作数类型 - Operand type
	private static int[] operandTypes;
	// 操作数索引 - Operand array index
	private static int[] operandIndexes;
	// 内部寄存器数组 - Internal register array
	private int[] regs;
	// 嵌套调用次数 - Nested call count
	private int callDepth;
	// 调用栈 - Call stack
	private int[] callStack;
	// 指令起始索引数组 - Instruction start index array
	private short[] jumpTable;
	// 操作码 - Opcode
	private int[] opcodes;
	// 操作数类型数组 - Operand type array
	private int[] types;
	// 操作数数组 - Operand array
	private int[] values;
	// 当前指令索引 - Current instruction index
	private int pc;
	// 运行状态 - Running state
	private boolean running;
	// 寄存器组 - Register banks
	private int[][] banks;
	// 所属游戏屏幕 - Owning game screen
	private GameScreen owner;
	// 脚本执行状态 - Script execution state
	public boolean finished;
	
	/**
	 * Decode buffers and shared registers are static, so every interpreter uses them. Call this
	 * before any constructor, because the constructor captures resultRegs and scalarRegs into
	 * banks. Each instruction can hold at most eight operands.
	 */
	public static void initStatics() {
		scalarRegs = new int[1];
		resultRegs = new int[26];
		operands = new int[8];
		operandTypes = new int[8];
		operandIndexes = new int[8];
	}
	
	/**
	 * 构造方法 - Constructor
	 *
	 * @param gameScreen 游戏屏幕界面 - Game screen
	 */
	public ScriptInterpreter(GameScreen gameScreen) {
		owner = gameScreen;
		callDepth = 0;
		callStack = new int[16];
		regs = new int[8];
		// A variable operand's type is the bank index: 0 is this interpreter's eight regs, 1 is
		// the shared 26 result registers, 2 is the single shared scalar.
		banks = new int[3][];
		banks[0] = regs;
		banks[1] = resultRegs;
		banks[2] = scalarRegs;
		callDepth = 0;
	}
	
	/**
	 * 从脚本数组中读取字节码 - Loads bytecode from the array
	 *
	 * @param blockCount  块数 - Block count
	 * @param jumpTable   指令起始索引数组 - Instruction start index array
	 * @param opcodes     操作码数组 - Opcode array
	 * @param types       操作数类型数组 - Operand type array
	 * @param operands    操作数数组 - Operand array
	 */
	public final void load(int blockCount, short[] jumpTable, int[] opcodes, int[] types, int[] operands) {
		// jumpTable[b] is where block b starts and jumpTable[b + 1] is where it ends, so the table
		// needs one entry past the last block.
		this.jumpTable = jumpTable;
		this.opcodes = opcodes;
		this.types = types;
		this.values = operands;
	}
	
	// 进入步骤 - Enters a new block
	public final void enterBlock(int blockId) {
		// regs[0] is the current block, regs[1] the loop counter, regs[2] a pending block (-1 when
		// unset) and regs[3] the delay. Entering a block clears the call stack but leaves the
		// delay as it is.
		regs[0] = blockId;
		pc = jumpTable[blockId];
		regs[1] = 0;
		regs[2] = -1;
		callDepth = 0;
	}
	
	// 执行脚本中的指令 - Executes a script
	public final void run() {
		// While a delay is pending, each call only counts it down; a delay of 3 skips the next
		// three calls.
		if (regs[3] > 0) {
			regs[3]--;
			return;
		} else {
			running = true;
			/*
			* 进入执行主循环 执行全部字节码, 直至执行完成当前步骤 - Enters the executer loop until all of the bytecode for the current step has been executed
			*/
			do {
				// Reaching the start of the next block ends this block and sets finished.
				finished = pc >= jumpTable[regs[0] + 1];
				if (finished) {
					return;
				}
				// 读取一条指令
				// Reads a line of bytecode
				int _pc = pc;
				int _opcode = opcodes[_pc];
				// The first slot of an instruction holds a nonzero opcode, and each further
				// operand starts at a slot whose opcode is 0. At least one operand is always read.
				operandCount = 0;
				// 读取操作数
				// Reads the arguments for an instruction
				do {
					switch (types[_pc]) {
						case 48: // 数字常量(8位) - Constant integer (8 bit)
							operands[operandCount] = values[_pc++];
							operandTypes[operandCount] = types[_pc - 1];
							break;
						case 32: // 数字常量(8位无符号) - Constant integer (8 bit, unsigned)
							// Keeps only the low byte, so a stored -1 reads as 255; type 48 keeps
							// the sign.
							operands[operandCount] = 255 & values[_pc++];
							operandTypes[operandCount] = types[_pc - 1];
							break;
						case 64: // 数字常量(16位) - Constant integer (16 bit)
							// Big-endian and sign-extended: bytes 0xFF, 0x38 give -200.
							operands[operandCount] = (short) ((255 & values[_pc++]) << 8 | 255 & values[_pc++]);
							operandTypes[operandCount] = types[_pc - 2];
							break;
						case 80: // 数字常量(32位) - Constant integer (32 bit)
							operands[operandCount] = (255 & values[_pc++]) << 24 | (255 & values[_pc++]) << 16 | (255 & values[_pc++]) << 8 | 255 & values[_pc++];
							operandTypes[operandCount] = types[_pc - 4];
							break;
						default: // 变量 - Variable
							// The bank and index are recorded so an instruction can write its
							// result back to this variable.
							operands[operandCount] = banks[types[_pc]][255 & values[_pc]];
							operandTypes[operandCount] = types[_pc];
							operandIndexes[operandCount] = 255 & values[_pc++];
					}
					operandCount++;
				} while (opcodes[_pc] == 0);
				// pc already points past this instruction, so calls save the correct return point
				// and jumps overwrite it.
				pc = _pc;
				// Only a positive opcode keeps the loop running. -126 runs instruction 2 (low 7
				// bits) and then returns.
				running = _opcode > 0;
				switch (_opcode & 127) { // 低7位为操作码 - The low 7 bits are the opcode
					case 0: // 空指令 - No operation
						break;
					case 1: // 输出调试信息 - Prints debug output
						if (operandCount == 1) {
							System.out.println("Array_" + operandTypes[0] + "[" + operandIndexes[0] + "] = " + operands[0]);
						} else if (operands[1] > 0) {
							System.out.println("Array_" + operandTypes[0] + "[" + operandIndexes[0] + "] = " + operands[0]);
						}
						break;
					case 2: // 直接结束已执行的脚本步骤并停止执行 - Terminate the executed script step directly and stop executing
						pc = jumpTable[regs[0] + 1];
						break;
					case 6: // 设置循环计数 - Sets the loop counter
						regs[1] = operands[0];
						break;
					case 7: // 清除循环计数 - Clears the loop counter
						regs[1] = 0;
						break;
					case 8: // 循环计数减一, 仍大于0则跳转 - Decrements the loop counter and jumps while it stays positive
						if (--regs[1] > 0) {
							// The counter is decremented before the test: a count of 3 runs the
							// loop body three times, and a count of 0 or 1 runs it once.
							pc = jumpTable[regs[0]] + operands[0];
						}
						break;
					case 9: // 用operands[0]的绝对值给operands[1]赋值
						if (operandCount == 1) {
							resultRegs[1] = Math.abs(operands[0]);
						} else {
							banks[operandTypes[1]][operandIndexes[1]] = Math.abs(operands[0]);
						}
						break;
					case 10: // 加法 - Addition
						// Arithmetic and compare ops write to a fixed resultRegs slot when given
						// only their inputs; an extra trailing variable operand receives the
						// result instead.
						if (operandCount == 2) {
							resultRegs[2] = operands[0] + operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] + operands[1];
						}
						break;
					case 11: // 减法 - Subtraction
						if (operandCount == 2) {
							resultRegs[3] = operands[0] - operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] - operands[1];
						}
						break;
					case 12: // 乘法 - Multiplication
						if (operandCount == 2) {
							resultRegs[4] = operands[0] * operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] * operands[1];
						}
						break;
					case 13: // 除法 - Division
						// A zero divisor throws ArithmeticException out of run.
						if (operandCount == 2) {
							resultRegs[5] = operands[0] / operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] / operands[1];
						}
						break;
					case 14: // 取余 - Take the remainder
						if (operandCount == 2) {
							resultRegs[6] = operands[0] % operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] % operands[1];
						}
						break;
					case 20: // operands[0]是否在operands[1]到operands[2]之间 - Whether operands[0] lies between operands[1] and operands[2]
						if (operandCount == 3) {
							resultRegs[12] = operands[1] <= operands[0] && operands[0] <= operands[2] ? 1 : 0;
						} else {
							banks[operandTypes[3]][operandIndexes[3]] = operands[1] <= operands[0] && operands[0] <= operands[2] ? 1 : 0;
						}
						break;
					case 21: // 最小值 - Minimum
						// Here a third operand is a further input, not a destination.
						if (operandCount == 2) {
							resultRegs[13] = Math.min(operands[0], operands[1]);
						} else {
							resultRegs[13] = Math.min(Math.min(operands[0], operands[1]), operands[2]);
						}
						break;
					case 22: // 最大值 - Maximum
						if (operandCount == 2) {
							resultRegs[14] = Math.max(operands[0], operands[1]);
						} else {
							resultRegs[14] = Math.max(Math.max(operands[0], operands[1]), operands[2]);
						}
						break;
					case 23: // 按位与 - Bitwise and
						if (operandCount == 2) {
							resultRegs[15] = operands[0] & operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] & operands[1];
						}
						break;
					case 24: // 按位或 - Bitwise or
						if (operandCount == 2) {
							resultRegs[16] = operands[0] | operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] | operands[1];
						}
						break;
					case 25: // 异或 - Xor
						if (operandCount == 2) {
							resultRegs[17] = operands[0] ^ operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] ^ operands[1];
						}
						break;
					case 26: // 清除位 - Bit clear (and not)
						if (operandCount == 2) {
							resultRegs[18] = operands[0] & ~operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] & ~operands[1];
						}
						break;
					case 27: // 按位非 - Bitwise not
						if (operandCount == 1) {
							resultRegs[19] = ~operands[0];
						} else {
							banks[operandTypes[1]][operandIndexes[1]] = ~operands[0];
						}
						break;
					case 28: // 左移位 - Shift left
						// Java uses only the low 5 bits of the shift count, so a shift of 33 acts
						// as a shift of 1.
						if (operandCount == 2) {
							resultRegs[20] = operands[0] << operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] << operands[1];
						}
						break;
					case 29: // 右移位 - Shift right
						if (operandCount == 2) {
							resultRegs[21] = operands[0] >> operands[1];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] >> operands[1];
						}
						break;
					case 30: // 取出第operands[1]个4位字段 - Extracts the 4-bit field at index operands[1]
						if (operandCount == 2) {
							// Index n selects bits 4n to 4n+3: 0x1234 at index 1 gives 3.
							resultRegs[22] = operands[0] >>> (operands[1] << 2) & 15;
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] >>> (operands[1] << 2) & 15;
						}
						break;
					case 31: // 随机获取一个区间内的数 - Get a random number in an interval randomly
						if (operandCount == 2) {
							resultRegs[23] = GameCore.randomRange(operands[0], operands[1]);
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = GameCore.randomRange(operands[0], operands[1]);
						}
						break;
					case 32: // 如果operands[0]小于等于0则跳转到operands[1] - A jump to the operands[1] if operands[0] is less than or equal to 0
						// Jump targets are offsets from the current block's start: a block at 40
						// with offset 5 resumes at 45.
						if (operands[0] <= 0) {
							pc = jumpTable[regs[0]] + operands[1];
						}
						break;
					case 33: // 如果operands[0]大于0则跳转到operands[1] - A jump to the operands[1] if operands[0] is greater than to 0
						if (operands[0] > 0) {
							pc = jumpTable[regs[0]] + operands[1];
						}
						break;
					case 34: // 如果operands[0]大于0则给resultRegs[25]赋值operands[1], 否则赋值operands[2] - Assigns operands[1] to resultRegs[25] if operands[0] is greater than to 0, and assigns the operands[2] to this variable otherwise
						resultRegs[25] = operands[0] > 0 ? operands[1] : operands[2];
						break;
					case 35: // 把operands[2]的值赋给operands[0][operands[1]] - Assigns operands[2] to operands[0][operands[1]]
						// With three operands, the bank and index are plain values rather than
						// taken from a variable operand.
						if (operandCount == 2) {
							banks[operandTypes[0]][operandIndexes[0]] = operands[1];
						} else {
							banks[operands[0]][operands[1]] = operands[2];
						}
						break;
					case 36: // 给resultRegs[0]赋值operands[0][operands[1]] - Assigns the value of operands[0][operands[1]] to resultRegs[0]
						if (operandCount == 2) {
							resultRegs[0] = banks[operands[0]][operands[1]];
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = banks[operands[0]][operands[1]];
						}
						break;
					case 37: // 将operands[0]保存给resultRegs[24] - Saves the value of operands[0] to resultRegs[24]
						resultRegs[24] = operands[0];
						break;
					case 38: // 2个参数时, 若resultRegs[24]大于operands[0]则跳转到operands[1]; 否则若resultRegs[24]不在(operands[0], operands[1]]区间内则跳转到operands[2] - With 2 operands jumps to operands[1] if resultRegs[24] is greater than operands[0]; otherwise jumps to operands[2] unless operands[0] < resultRegs[24] <= operands[1]
						if (operandCount == 2) {
							if (operands[0] < resultRegs[24]) {
								pc = jumpTable[regs[0]] + operands[1];
							}
						} else if (operands[0] >= resultRegs[24] || operands[1] < resultRegs[24]) {
							pc = jumpTable[regs[0]] + operands[2];
						}
						break;
					case 39: // 跳转到operands[0] - Jump to operands[0]
						pc = jumpTable[regs[0]] + operands[0];
						break;
					case 40: // 设置延时到operands[0] - Set the delay to operands[0]
						// The delay is only checked when run is entered, so it starts on the next
						// call.
						regs[3] = operands[0];
						break;
					case 16: // 如果第一个操作数小于第二个操作数, 则保存1到结果寄存器中, 否则保存0 - If "operands[0]" less than "operands[1]", returns 1 to store, otherwise 0
						if (operandCount == 2) {
							resultRegs[8] = operands[0] < operands[1] ? 1 : 0;
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] < operands[1] ? 1 : 0;
						}
						break;
					case 17: // 如果第一个操作数大于第二个操作数, 则保存1到结果寄存器中, 否则保存0 - If "operands[0]" larger than "operands[1]", returns 1 to store, otherwise 0
						if (operandCount == 2) {
							resultRegs[9] = operands[0] > operands[1] ? 1 : 0;
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] > operands[1] ? 1 : 0;
						}
						break;
					case 18: // 如果第一个操作数小于等于第二个操作数, 则保存1到结果寄存器中, 否则保存0 - If "operands[0]" less or equal "operands[1]", returns 1 to store, otherwise 0
						if (operandCount == 2) {
							resultRegs[10] = operands[0] <= operands[1] ? 1 : 0;
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] <= operands[1] ? 1 : 0;
						}
						break;
					case 19: // 如果第一个操作数大于等于第二个操作数, 则保存1到结果寄存器中, 否则保存0 - If "operands[0]" larger or equal "operands[1]", returns 1 to store, otherwise 0
						if (operandCount == 2) {
							resultRegs[11] = operands[0] >= operands[1] ? 1 : 0;
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] >= operands[1] ? 1 : 0;
						}
						break;
					case 15: // 如果第一个操作数等于第二个操作数, 则保存1到结果寄存器中, 否则保存0 - If "operands[0]" equal "operands[1]", returns 1 to store, otherwise 0
						if (operandCount == 2) {
							resultRegs[7] = operands[0] == operands[1] ? 1 : 0;
						} else {
							banks[operandTypes[2]][operandIndexes[2]] = operands[0] == operands[1] ? 1 : 0;
						}
						break;
					case 3: // 保存当前块、位置和循环计数到堆栈, 然后进入块operands[0] - Pushes the current block, position and loop counter, then enters block operands[0]
						// Slot 0 is never written, so the sixteen slots allow fifteen nested
						// calls.
						callDepth++;
						// Bits 0-7 hold the block, bits 8-15 the loop counter and bits 16 and up
						// the pc. A block or counter above 255 loses its high bits: 300 comes back
						// as 44.
						callStack[callDepth] = regs[0] | pc << 16 | regs[1] << 8;
						regs[0] = operands[0];
						pc = jumpTable[operands[0]];
						regs[1] = 0;
						break;
					case 4: // 从堆栈中恢复块、位置和循环计数, 并前进operands[0] - Pops the block, position and loop counter from the stack and advances by operands[0]
						// A return at depth 0 does nothing.
						if (callDepth > 0) {
							regs[0] = callStack[callDepth] & 255;
							pc = callStack[callDepth] >> 16 & 65535;
							pc += operands[0];
							regs[1] = callStack[callDepth] >> 8 & 255;
							callDepth--;
						}
						break;
					case 5: // 如果regs[2]未设置, 就进入块operands[0], 否则进入regs[2]中保存的块 - Enters block operands[0] if regs[2] is unset, otherwise the block stored in regs[2]
						// enterBlock resets callDepth, so any pending returns are discarded.
						if (regs[2] < 0) {
							enterBlock(operands[0]);
						} else {
							enterBlock(regs[2]);
						}
						break;
					default: // 其他指令都交给界面面板执行 - Other commands are handled by the HUD panel
						// Receives the shared static operands array, which the next instruction
						// overwrites. With no command handler set, the instruction is ignored.
						if (owner.commands != null) {
							owner.commands.runCommand(_opcode & 127, operands);
						}
						break;
				}
			} while (running);
		}
	}
}
