package com.privenix.addokuplus;

public class StateInitializer
{
	// SetInitialStates:
	//
	// Builds state[op][n][result]: the union of all digit sets with n digits
	// whose combination under operator op (0 = add, 1 = subtract,
	// 2 = multiply, 3 = divide) gives result.
	//
	// maxTotal[op][n] is the largest result needed for operator op
	// with n digits; when it is 0 no table is allocated for that pair.
	public static short[][][] SetInitialStates(int[][] maxTotal)
	{
		// Create the array state.
		short[][][] state = new short[4][][];
		for (int i = 0; i < state.length; ++i)
		{
			// Indexed by digit count 1 to 5; index 0 is only allocated if maxTotal asks for
			// it.
			state[i] = new short[6][];
			for (int s = 0; s < 6; ++s)
			{
				if (maxTotal[i][s] > 0)
					state[i][s] = new short[maxTotal[i][s] + 1];
			}
		}

		for (int s = 1; s <= 5; ++s)
		{
			// Search for states containing s cells:
			for (int digitSet = 0; digitSet < 512; ++digitSet)
			{
				if (GridBuilder.bitCount[digitSet] != s)
					continue;
				// Each table must be at least as long as the largest result it receives, or the
				// store throws.
				SetAdd(digitSet, state, s);
				SetSub(digitSet, state, s);
				SetMul(digitSet, state, s);
				SetDiv(digitSet, state, s);
			}
		}
		return state;
	}

	// SetAdd, SetSub, SetMul, SetDiv:
	//
	// Given a digit set s containing n digits, each function calculates
	// the sum, difference, product or quotient of those digits, respectively,
	// and adds s to state[op][n][result].  For subtraction and division the
	// largest digit is reduced by each of the other digits in turn.
	private static void SetAdd(int s, short[][][] state, int n)
	{
		int result = 0;
		int digit = 1;
		int bits = s;
		while (bits != 0)
		{
			if ((bits & 1) != 0) result += digit;
			bits >>= 1;
			++digit;
		}
		// Digits {1,3} (bits 0b101) sum to 4.
		state[0][n][result] |= s;
	}
	private static void SetSub(int s, short[][][] state, int n)
	{
		int result = Solver.ChooseNthValue(s, n - 1);
		int digit = 1;
		int bits = s;
		// The loop stops when only the top bit is left, so the largest digit is never subtracted
		// from itself. For {2,5,9} this gives 9-2-5 = 2.
		while (bits != 1)
		{
			if ((bits & 1) != 0) result -= digit;
			bits >>= 1;
			++digit;
		}
		// Sets whose smaller digits outweigh the largest are dropped.
		if (result >= 0)
			state[1][n][result] |= s;
	}
	private static void SetMul(int s, short[][][] state, int n)
	{
		int result = 1;
		int digit = 1;
		int bits = s;
		while (bits != 0)
		{
			if ((bits & 1) != 0) result *= digit;
			bits >>= 1;
			++digit;
		}
		// Products of 100 or more are not stored.
		if (result < 100)
			state[2][n][result] |= s;
	}
	private static void SetDiv(int s, short[][][] state, int n)
	{
		int result = Solver.ChooseNthValue(s, n - 1);
		int digit = 1;
		int bits = s;
		while (bits != 1)
		{
			if ((bits & 1) != 0)
			{
				int newResult = result / digit;
				// A set that does not divide exactly is skipped. {2,3,9} fails on 9/2, while {3,9}
				// gives 3.
				if (result != newResult * digit) return;
				result = newResult;
			}
			bits >>= 1;
			++digit;
		}
		state[3][n][result] |= s;
	}
}
