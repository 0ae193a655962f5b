/*
 * Registers five stack-based operators on the parser, for seeded percentage bucketing and
 * target-group checks. Each handler pops its operands from the stack and pushes one result.
 * Percentage operators map a seed string through getBucket to a value in [0,1) and compare it with
 * BigDecimal operands. The target-group operators look groups up in the repository, or link ids in
 * the archiver, and evaluate a group's condition with the caller's context.
 */
package io.rollout.experiments.roxx;

import io.rollout.context.Context;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.hashing.MD5;
import io.rollout.roxx.Parser;

import java.math.BigDecimal;
import java.util.Stack;

public class ExperimentsExtensions {
    private Parser parser;
    private TargetGroupsRepository targetGroupsRepository;
    private TargetGroupLinkArchiver targetGroupLinkArchiver;

    public ExperimentsExtensions(Parser parser, TargetGroupsRepository targetGroupsRepository, TargetGroupLinkArchiver targetGroupLinkArchiver) {
        this.parser = parser;
        this.targetGroupsRepository = targetGroupsRepository;
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
    }

    public void extend() {
        parser.addOperator("mergeSeed", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack stack, Context context) {
                // The top of the stack becomes the first part: with "b" on top of "a", the result
                // is "b.a".
                String seed1 = (String)stack.pop();
                String seed2 = (String)stack.pop();

                stack.push(String.format("%s.%s", seed1, seed2));
            }
        });

        parser.addOperator("isInPercentage", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack stack, Context context) {
                // The percentage is on top of the stack, above the seed. The check is inclusive,
                // so a bucket equal to the percentage passes.
                double percentage = ((BigDecimal)stack.pop()).doubleValue();
                String seed = (String)stack.pop();
                double bucket = getBucket(seed);

                boolean isInPercentage = bucket <= percentage;
                stack.push(isInPercentage);
            }
        });

        parser.addOperator("isInPercentageRange", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack stack, Context context) {
                // The low bound is popped first, then the high bound, then the seed. The range is
                // half-open, [low, high), so adjacent ranges never share a bucket.
                double percentageLow = ((BigDecimal)stack.pop()).doubleValue();
                double percentageHigh = ((BigDecimal)stack.pop()).doubleValue();
                String seed = (String)stack.pop();
                double bucket = getBucket(seed);

                boolean isInPercentage = bucket >= percentageLow && bucket < percentageHigh;
                stack.push(isInPercentage);
            }
        });

        parser.addOperator("isInTargetGroup", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack stack, Context context) {
                String targetGroupIdentifier = (String)stack.pop();
                // An unknown id pushes false instead of failing.
                TargetGroupModel targetGroup = targetGroupsRepository.getTargetGroupById(targetGroupIdentifier);
                if (targetGroup == null ){
					stack.push(false);
					return;
				}

				// The group's condition is parsed and evaluated with the same context the outer
				// expression was given.
				boolean isInTargetGroup = parser.evaluateExpression(targetGroup.getCondition(), context).boolValue();
                stack.push(isInTargetGroup);
            }
        });

        parser.addOperator("isTargetGroupPaired", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack stack, Context context) {
                String targetGroupLinkId = (String)stack.pop();
                boolean isTargetGroupPaired = targetGroupLinkArchiver.isTargetGroupLinkPairedWith(targetGroupLinkId);
                stack.push(isTargetGroupPaired);
            }
        });
    }

    /**
     * The MD5-derived int is masked to an unsigned 32-bit value and divided by 2^32-1. For
     * example, a hash of 0x80000000 gives 2147483648/4294967295 ≈ 0.5.
     */
    private double getBucket(String seed) {
        /// use hash algorithm to produce a very even distribution set of values
        long hash = MD5.hashAsInt(seed) & 0xFFFFFFFFL;

        /// convert the value to a number between [0,1]
        double bucket = hash / (Math.pow(2.0, 32.0)-1);
        // Only the maximum hash gives exactly 1; mapping it to 0 keeps every bucket in [0,1).
        if(bucket == 1)
        {
            bucket = 0;
        }

        return bucket;
    }
}
