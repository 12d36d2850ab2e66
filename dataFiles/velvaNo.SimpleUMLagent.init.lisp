; Init file of velvaNo.SimpleUMLagent, read when the agent starts.
(subscription-request "weather-subscription" 'weather-report)
