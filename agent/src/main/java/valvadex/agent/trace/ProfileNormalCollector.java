/*
 * Collects a transaction's profile steps into a fixed array, storing for each step its slot index
 * and the index of its enclosing step. parent_index points at the currently open step: push opens
 * a step and makes it current, pop closes it and restores its parent. Most inserts stop at the
 * normal-count limit, while pop may still keep heavy dropped steps and addTail may fill the whole
 * array.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.Step;

public class ProfileNormalCollector implements IProfileCollector {
	protected Step[] buffer = new Step[ConfTrace.trace_step_max_count];
	protected int NORMAL_LEN = ConfTrace.trace_step_normal_count;
	protected int HEAVY_LEN = ConfTrace.trace_step_heavy_count;
	protected int heavy_time = ConfTrace.trace_step_heavy_time;
	public int position = 0;
	public int parent_index = -1;

	
	public boolean hasStep() {
		return position > 0;
	}

	/** 호출된 스텝에서 종료하지 않고 내부 호출 메소드에서 발생한다.
	* 이때 모든 parent는 이전 Path의 최근 Step으로 연결되게 된다.
	*/
	public synchronized void push(Step step) {
		// When full, the step is only flagged as dropped and parent_index stays unchanged, so the
		// matching pop leaves the open-step chain intact.
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			this.parent_index = position;
			buffer[position] = step;
			position++;
		} else {
			step.drop = true;
		}
	}

	/**
	 * 하나의 서비스내에서 스텝의 시작하고 끝나는 부분이 명확히 구분될때 사용되는 메소드
	 */
	public synchronized void add(Step step) {
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}
	

	/**
	 * Unlike the other inserts this sets neither index nor parent and is not synchronized.
	 */
	public void justAdd(Step step) {
		if (position < NORMAL_LEN) {
			buffer[position] = step;
			position++;
		}
	}
	

	/** 
	 * repetition step
	 */
	public synchronized void append(Step step) {
		if (position < NORMAL_LEN) {
			if (step.parent >= 0)
				step.parent += position - step.index;
			step.index = position;
			buffer[position] = step;
			position++;
		}
	}

	/**
	 * Step list에 해당 step을 추가한다.
	 */
	public synchronized void addTail(Step step) {
		if (position < buffer.length) {
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}

	public synchronized void pop(Step step) {
		if (step.drop) {
			// A dropped step is stored afterwards under the current open step, but only if it took
			// at least heavy_time and the heavy limit is not reached.
			if (position < HEAVY_LEN && step.getElapsed() >= heavy_time) {
				step.index = position;
				step.parent = parent_index;
				buffer[position] = step;
				position++;
			}
		} else {
			this.parent_index = step.parent;
		}
	}

	/**
	 * last n steps
	 */
	public synchronized Step[] getLastSteps(int n) {
		// Takes at most n steps from the end, e.g. position 7 and n 5 copies slots 2 through 6.
		int cnt = position > n ? n : position;
		Step[] buff = new Step[cnt];
		int x = position - cnt;
		for (int i = 0; i < cnt; i++) {
			buff[i] = buffer[x + i];
		}
		return buff;
	}

	public synchronized Step[] getSteps() {
		if (position >= buffer.length) {
			// A full buffer is returned itself rather than copied.
			return buffer;
		} else {
			Step[] buff = new Step[position];
			if (position > 0) {
				System.arraycopy(buffer, 0, buff, 0, position);
			}
			return buff;
		}
	}

	// 현재 열려 있는 스텝들을 루트부터 순서대로 반환한다.
	public synchronized Step[] getActiveSteps() {
		int depth = 0;
		int idx = this.parent_index;
		// The first walk counts the chain from the open step to the root, and the second fills the
		// array backwards, e.g. parent_index 5 with parents 2 then -1 yields steps 2 and 5 in that
		// order.
		while (idx >= 0) {
			depth++;
			idx = buffer[idx].parent;
		}

		Step[] out = new Step[depth];
		idx = this.parent_index;
		for (int i = depth - 1; i >= 0; i--) {
			out[i] = buffer[idx];
			idx = buffer[idx].parent;
		}
		return out;
	}

	public byte[] toBytes() {
		return Step.toBytes(this.getSteps());
	}

	public Step[] getStep4Error() {
		return getLastSteps(5);
	}

	public boolean isReal() {
		return true;
	}

	public synchronized void append(Step[] steps) {
		if (steps == null)
			return;
		for (int i = 0; i < steps.length; i++) {
			append(steps[i]);
		}
	}

	public synchronized void append(int parentOffsetTime, Step[] steps) {
		if (steps == null)
			return;
		for (int i = 0; i < steps.length; i++) {
			// The offset is added to each given step's start time, changing the caller's steps,
			// before they are appended.
			steps[i].start_time = steps[i].start_time + parentOffsetTime;
			append(steps[i]);
		}
	}

	public int getSplitCount() {
		return 0;
	}

	@Override
	public int length() {
		return this.position;
	}

}
