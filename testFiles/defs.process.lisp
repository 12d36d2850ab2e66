; Conversation templates for VelvaNo.
; Each defun is one conversation: its lambda list holds the REQ, OPTIONAL and KEY variables,
; and its policies move the conversation from state "init" to state "terminated".

(defun ask-client (conversation-name the-act &key (request-performative "ask") (reply-performative "reply"))
  "Client side of an ask: send the question, then wait for the reply."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageSent :performative ,request-performative :act ,the-act)
        `((conversation.set-state "waiting-reply"))
        "The question has been sent."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "waiting-reply")
        :name "ask-client-000")
      (policy
        `(msgevent-descriptor event_messageReceived :performative ,reply-performative :act ,the-act)
        `((conversation.set-state "terminated"))
        "The reply has arrived."
        :precondition '(equal (conversation.get-state) "waiting-reply")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "ask-client-001"))))

(defun ask-server (conversation-name the-act &key (request-performative "ask") (reply-performative "reply"))
  "Server side of an ask: receive the question, then send the reply."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageReceived :performative ,request-performative :act ,the-act)
        `((conversation.set-state "replying"))
        "The question has arrived."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "replying")
        :name "ask-server-000")
      (policy
        `(msgevent-descriptor event_messageSent :performative ,reply-performative :act ,the-act)
        `((conversation.set-state "terminated"))
        "The reply has been sent."
        :precondition '(equal (conversation.get-state) "replying")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "ask-server-001"))))

(defun discharge-client (conversation-name the-act)
  "Client side of a discharge: the server proposes that the act is done, the client confirms."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageReceived :performative propose :act (discharge ,the-act))
        `((agent.send (message.reply event :performative confirm)) (conversation.set-state "terminated"))
        "Confirm the discharge of the act."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "discharge-client-000"))))

(defun discharge-server (conversation-name the-act)
  "Server side of a discharge: propose that the act is done, then wait for the confirm."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageSent :performative propose :act (discharge ,the-act))
        `((conversation.set-state "waiting-confirm"))
        "The discharge has been proposed."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "waiting-confirm")
        :name "discharge-server-000")
      (policy
        `(msgevent-descriptor event_messageReceived :performative confirm :act (discharge ,the-act))
        `((conversation.set-state "terminated"))
        "The discharge has been confirmed."
        :precondition '(equal (conversation.get-state) "waiting-confirm")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "discharge-server-001"))))

(defun act-tail (conversation-name the-act &aux (discharge-name (concatenate 'string conversation-name "-discharge")))
  "Client side after a request or an offer: wait for the answer, then for the discharge."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageReceived :performative agree :act ,the-act)
        `((conversation.set-state "waiting-discharge"))
        "The server has agreed to do the act."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "waiting-discharge")
        :name "act-tail-000")
      (policy
        `(msgevent-descriptor event_messageReceived :performative refuse :act ,the-act)
        `((conversation.set-state "terminated"))
        "The server has refused to do the act."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "act-tail-001")
      (discharge-client discharge-name the-act))
    :bind-state (append `(("terminated" ,discharge-name "terminated")))))

(defun request-client (conversation-name the-act &key (request-performative "request") &aux (tail-name (concatenate 'string conversation-name "-tail")))
  "Client side of a request: send the request, the tail does the rest."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageSent :performative ,request-performative :act ,the-act)
        `((conversation.set-state "waiting-answer"))
        "The request has been sent."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "waiting-answer")
        :name "request-client-000")
      (act-tail tail-name the-act))
    :bind-state (append `(("terminated" ,tail-name "terminated")))))

(defun request-server (conversation-name the-act &key (request-performative "request") &aux (discharge-name (concatenate 'string conversation-name "-discharge")))
  "Server side of a request: agree to the act, then discharge it."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageReceived :performative ,request-performative :act ,the-act)
        `((agent.send (message.reply event :performative agree)) (conversation.set-state "discharging"))
        "Agree to do the requested act."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "discharging")
        :name "request-server-000")
      (discharge-server discharge-name the-act))
    :bind-state (append `(("terminated" ,discharge-name "terminated")))))

(defun offer-client (conversation-name the-act &aux (discharge-name (concatenate 'string conversation-name "-discharge")))
  "Client side of an offer: accept the offered act, then wait for its discharge."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageReceived :performative propose :act ,the-act)
        `((agent.send (message.reply event :performative accept-proposal)) (conversation.set-state "waiting-discharge"))
        "Accept the offer."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "waiting-discharge")
        :name "offer-client-000")
      (discharge-client discharge-name the-act))
    :bind-state (append `(("terminated" ,discharge-name "terminated")))))

(defun offer-server (conversation-name the-act &aux (discharge-name (concatenate 'string conversation-name "-discharge")))
  "Server side of an offer: offer the act, then discharge it once it is accepted."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageSent :performative propose :act ,the-act)
        `((conversation.set-state "waiting-accept"))
        "The offer has been sent."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "waiting-accept")
        :name "offer-server-000")
      (policy
        `(msgevent-descriptor event_messageReceived :performative reject-proposal :act ,the-act)
        `((conversation.set-state "terminated"))
        "The offer has been rejected."
        :precondition '(equal (conversation.get-state) "waiting-accept")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "offer-server-001")
      (discharge-server discharge-name the-act))
    :bind-state (append `(("terminated" ,discharge-name "terminated")))))

(defun subscription-request (conversation-name the-act)
  "Client side of a subscription: subscribe, then take every inform until the cancel."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageSent :performative subscribe :act ,the-act)
        `((conversation.set-state "subscribed"))
        "The subscription has been sent."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "subscribed")
        :name "subscription-request-000")
      (policy
        `(msgevent-descriptor event_messageReceived :performative inform :act ,the-act)
        `((conversation.set-state "subscribed"))
        "An inform has arrived."
        :precondition '(equal (conversation.get-state) "subscribed")
        :postcondition '(equal (conversation.get-state) "subscribed")
        :name "subscription-request-001"
        :ghost T)
      (policy
        `(msgevent-descriptor event_messageSent :performative cancel :act ,the-act)
        `((conversation.set-state "terminated"))
        "The subscription has been cancelled."
        :precondition '(equal (conversation.get-state) "subscribed")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "subscription-request-002"))))

(defun subscription-provider (conversation-name the-act)
  "Server side of a subscription: agree, inform until the cancel."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageReceived :performative subscribe :act ,the-act)
        `((agent.send (message.reply event :performative agree)) (conversation.set-state "providing"))
        "Agree to the subscription."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "providing")
        :name "subscription-provider-000")
      (policy
        `(msgevent-descriptor event_messageReceived :performative cancel :act ,the-act)
        `((conversation.set-state "terminated"))
        "The subscription has been cancelled."
        :precondition '(equal (conversation.get-state) "providing")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "subscription-provider-001"))))

(defun incoming-failure-policies (conversation-name)
  "Policies for every conversation: a failure or a not-understood ends it."
  (agent.put-policy
    (policy
      `(msgevent-descriptor event_messageReceived :performative failure)
      `((conversation.set-state "terminated"))
      "A failure has arrived."
      :name "incoming-failure-000")
    :always-apply T)
  (agent.put-policy
    (policy
      `(msgevent-descriptor event_messageReceived :performative not-understood)
      `((conversation.set-state "terminated"))
      "A not-understood has arrived."
      :name "incoming-failure-001")
    :last-resort T)
  (conversation conversation-name
    (list)))

(defun query-server (conversation-name the-act &optional (answer-performative "inform"))
  "Server side of a query: receive the query, then send the answer."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageReceived :performative query-ref :act ,the-act)
        `((agent.send (message.reply event :performative ,answer-performative)) (conversation.set-state "terminated"))
        "Answer the query."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "query-server-000"))))

(defun query-client (conversation-name the-act &optional (answer-performative "inform"))
  "Client side of a query: send the query, then wait for the answer."
  (conversation conversation-name
    (list
      (policy
        `(msgevent-descriptor event_messageSent :performative query-ref :act ,the-act)
        `((conversation.set-state "waiting-answer"))
        "The query has been sent."
        :precondition '(equal (conversation.get-state) "init")
        :postcondition '(equal (conversation.get-state) "waiting-answer")
        :name "query-client-000")
      (policy
        `(msgevent-descriptor event_messageReceived :performative ,answer-performative :act ,the-act)
        `((conversation.set-state "terminated"))
        "The answer has arrived."
        :precondition '(equal (conversation.get-state) "waiting-answer")
        :postcondition '(equal (conversation.get-state) "terminated")
        :name "query-client-001"))))
