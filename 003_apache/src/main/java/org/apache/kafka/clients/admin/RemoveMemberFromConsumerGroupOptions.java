package org.apache.kafka.clients.admin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.annotation.InterfaceStability;
import org.apache.kafka.common.message.LeaveGroupRequestData;

/**
 * Options for removing members from a consumer group.
 *
 * The API of this class is evolving.
 */
@InterfaceStability.Evolving
public class RemoveMemberFromConsumerGroupOptions extends AbstractOptions<RemoveMemberFromConsumerGroupOptions> {

    private List<LeaveGroupRequestData.MemberIdentity> members;

    /**
     * Set the members to remove from the consumer group.
     */
    public RemoveMemberFromConsumerGroupOptions(Collection<String> groupInstanceIds){
        // Each group instance id becomes one member with an empty member id, so members are
        // matched by instance id alone. Duplicates are kept, and an empty collection gives an
        // empty list.
        members = groupInstanceIds.stream().map(instanceId -> new LeaveGroupRequestData.MemberIdentity()
            .setGroupInstanceId(instanceId)
            .setMemberId("")).collect(Collectors.toList());
    }

    public List<LeaveGroupRequestData.MemberIdentity> getMembers() {
        return members;
    }
}
